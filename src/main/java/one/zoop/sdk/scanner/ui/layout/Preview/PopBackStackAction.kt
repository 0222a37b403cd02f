/*
 * A no-argument lambda that pops the navigation back stack each time it is invoked.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.navigation.NavHostController

class PopBackStackAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
