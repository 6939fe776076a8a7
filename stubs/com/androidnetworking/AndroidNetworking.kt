// Stand-in for com.androidnetworking.AndroidNetworking (Fast Android Networking): entry points for
// form POST and multipart upload requests.
package com.androidnetworking

import com.androidnetworking.common.ANRequest

object AndroidNetworking {
    fun post(url: String) = ANRequest.Builder(url, false)
    fun upload(url: String) = ANRequest.Builder(url, true)
}
