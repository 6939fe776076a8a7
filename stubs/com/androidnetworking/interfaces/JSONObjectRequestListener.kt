// Stand-in for com.androidnetworking.interfaces.JSONObjectRequestListener (Fast Android Networking).
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError
import org.json.JSONObject

interface JSONObjectRequestListener {
    fun onResponse(response: JSONObject)
    fun onError(anError: ANError)
}
