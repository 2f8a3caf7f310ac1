// Stand-in for Firebase's ktx entry object (a Google host service, can't run here): the receiver of the
// crashlytics extension.
package com.google.firebase.ktx

object Firebase
