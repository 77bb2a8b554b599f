package com.xh.common.simple

/**
 * 无额外方法的界面接口，用于不需要专门 Presenter 的页面
 */
interface ISimpleView
