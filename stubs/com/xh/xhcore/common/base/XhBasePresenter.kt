// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
package com.xh.xhcore.common.base

/**
 * Presenter 基类：持有界面，界面销毁时解除。
 */
open class XhBasePresenter<V> {

    var mView: V? = null

    fun attachView(v: V) {
        mView = v
    }

    fun detachView() {
        mView = null
    }
}
