/*
 * A flow collector that copies each emitted page index into an observable int state, so Compose
 * readers see the displayed page. It also prints that index to standard output.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

class PageIndexCollector(private val currentImageDisplayedIndex: MutableIntState) :
    FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        currentImageDisplayedIndex.intValue = value
        println("Currently displaying page: $value")
    }
}
