package one.zoop.sdk.scanner.model

import com.google.firebase.firestore.PropertyName

/**
 * Every field has a default so Firestore can build an instance with no arguments before filling
 * it.
 */
internal data class Accounts(
    @PropertyName("client_id") val clientId: String = "",
    @PropertyName("secret_key_hash") val secretKeyHash: String = "",
    @PropertyName("org_pid") val orgPid: String = "",
    @PropertyName("package") val clientPackageName: String = ""
)
