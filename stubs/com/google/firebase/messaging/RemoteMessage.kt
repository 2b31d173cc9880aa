// Stand-in for Firebase Cloud Messaging's RemoteMessage (its client needs Google Play services):
// a push with its data map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
