package one.zoop.sdk.scanner.model

import com.google.firebase.firestore.PropertyName

/**
 * Every field has a default so Firestore can build an instance with no arguments before filling
 * it; the names sit on the getters and setters, where Firestore's mapper reads them.
 */
internal data class Accounts(
    @get:PropertyName("client_id") @set:PropertyName("client_id") var clientId: String = "",
    @get:PropertyName("secret_key_hash") @set:PropertyName("secret_key_hash") var secretKeyHash: String = "",
    @get:PropertyName("org_pid") @set:PropertyName("org_pid") var orgPid: String = "",
    @get:PropertyName("package") @set:PropertyName("package") var clientPackageName: String = ""
)
