// Stand-in for com.google.firebase:firebase-database, which no registry here serves: get() reads
// <url>/<path>.json, the shape of the database's REST interface, from the URL (http: or file:)
// in the system property firebase.database.url.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import org.json.JSONTokener
import java.net.URL

class FirebaseDatabase private constructor() {
    val reference = DatabaseReference("")

    companion object {
        // A new instance on every call in this stub, unlike Firebase, whose getInstance returns
        // one shared instance for the default app.
        @JvmStatic fun getInstance() = FirebaseDatabase()
    }
}

class DatabaseReference(private val path: String) {
    fun child(path: String) = DatabaseReference("${this.path}/$path")

    fun get(): Task<DataSnapshot> =
        try {
            // Reads synchronously and returns an already-finished task; Firebase completes get
            // later from the network.
            val json = URL(System.getProperty("firebase.database.url")!! + "$path.json").readText()
            // Objects come back as org.json values such as JSONObject, where Firebase gives maps,
            // lists and plain values.
            Tasks.forResult(DataSnapshot(JSONTokener(json).nextValue().takeIf { it != JSONObject.NULL }))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
}

class DataSnapshot(val value: Any?)
