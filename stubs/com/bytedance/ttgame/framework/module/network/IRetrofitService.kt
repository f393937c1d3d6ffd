// Stand-in for the SDK's network module (not served by any registry): hands on to Square Retrofit
// with its Gson converter, and turns Retrofit's calls into com.bytedance.retrofit2.Call.
package com.bytedance.ttgame.framework.module.network

import com.bytedance.retrofit2.Call
import media.main.HttpResponse
import media.main.ResponseCallback
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

interface IRetrofitService {
    fun createNewRetrofit(url: String): IRetrofit
}

interface IRetrofit {
    fun <T> create(clazz: Class<T>): T
}

class RetrofitService : IRetrofitService {
    override fun createNewRetrofit(url: String): IRetrofit {
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CallAdapterFactory)
            .build()
        return object : IRetrofit {
            override fun <T> create(clazz: Class<T>): T = retrofit.create(clazz)
        }
    }
}

private object CallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java) return null
        val bodyType = getParameterUpperBound(0, returnType as ParameterizedType)
        return object : CallAdapter<Any, Call<Any>> {
            override fun responseType(): Type = bodyType

            override fun adapt(call: retrofit2.Call<Any>): Call<Any> = RetrofitCall(call)
        }
    }
}

private class RetrofitCall<T>(private val call: retrofit2.Call<T>) : Call<T> {
    override fun enqueue(callback: ResponseCallback<T>) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: retrofit2.Call<T>, response: retrofit2.Response<T>) =
                callback.onResponse(this@RetrofitCall, HttpResponse(response.code(), response.body()))

            override fun onFailure(call: retrofit2.Call<T>, t: Throwable) = callback.onFailure(this@RetrofitCall, t)
        })
    }
}
