package app.completion

import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod

/**
 * LSP4J [JsonRpcMethod] descriptors for the sign-in requests (`checkStatus`, `signIn`,
 * `signOut`). Each param type is `Any`.
 */
object AuthMethods {
    /**
     * The second argument is the response type the result is read into. The third is the param
     * type. checkStatus and signOut share SignInResult.
     */
    val checkStatusRequest: JsonRpcMethod = JsonRpcMethod.request(
        "checkStatus",
        SignInResult::class.java,
        Any::class.java,
    )
    val signInRequest: JsonRpcMethod = JsonRpcMethod.request(
        "signIn",
        DeviceFlowResult::class.java,
        Any::class.java,
    )
    val signOutRequest: JsonRpcMethod = JsonRpcMethod.request(
        "signOut",
        SignInResult::class.java,
        Any::class.java,
    )

    /**
     * Holds exactly the three descriptors above, in declaration order.
     */
    val allMethods: List<JsonRpcMethod> = listOf(checkStatusRequest, signInRequest, signOutRequest)

    /**
     * Auth status returned by `checkStatus` and `signOut`: a status and, optionally, the user.
     */
    class SignInResult {
        var status: String? = null
        var user: String? = null
    }

    /**
     * Response returned by `signIn`: the status and user plus the device-flow fields
     * (`userCode`, `verificationUri`, optional `command`).
     */
    class DeviceFlowResult {
        var status: String? = null
        var user: String? = null
        var userCode: String? = null
        var verificationUri: String? = null
        /**
         * Null when the signIn response carries no command.
         */
        var command: Command? = null
    }
}
