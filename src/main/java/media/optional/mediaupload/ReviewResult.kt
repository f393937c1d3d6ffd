/*
 * Gson-mapped response that carries a single boolean review verdict.
 */
package media.optional.mediaupload

import com.google.gson.annotations.SerializedName

data class ReviewResult(
    @SerializedName("review_result")
    val reviewResult: Boolean
)
