package com.xh.common.simple

/**
 * 空的 Presenter，配合 ISimpleView 使用
 */
open class SimplePresenter
