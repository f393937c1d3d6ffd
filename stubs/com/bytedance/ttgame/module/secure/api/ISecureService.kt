// Stand-in for the SDK's secure module (not served by any registry): a plain one that signs
// nothing, so its headers are empty.
package com.bytedance.ttgame.module.secure.api

interface ISecureService {
    val secureHeaders: String
}

class SecureService : ISecureService {
    override val secureHeaders: String = ""
}
