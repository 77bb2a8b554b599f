package com.xh.lkrdstu.base.presenter.impl;

import com.xh.lkrdstu.base.ui.IYktWebViewView;
import com.xh.xhcore.common.base.XhBasePresenter;

/**
 * 网页界面的 presenter（网页的事都由页面自己通过 JS 完成）
 */
public class YktWebViewPresenter extends XhBasePresenter<IYktWebViewView> {
}
