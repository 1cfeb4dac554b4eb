/*
 * Stand-in for Firebase (com.google.firebase:firebase-common-ktx), which needs a Firebase
 * project's config and Google's servers: the receiver of the crashlytics extension.
 */
package com.google.firebase.ktx

object Firebase
