/*
 * Callbacks a pager fragment implements: back press, show, hide, access result.
 */
package prinetec.qrscannerbg.view.base

public interface IFragmentCalls {
    fun onBackPress() : Boolean
    fun onFragmentShow()
    fun onFragmentHide()
    fun onRequestAccessResult(success: Boolean)
}
