/*
 * getVmClazz walks obj's class chain upward and returns the first generic type argument that is a
 * Class assignable to BaseVM, e.g. class Page : Base<Binding, LoginVM>() gives LoginVM; type
 * variables are passed over, and finding none throws IllegalArgumentException.
 */
package com.xh.common.base

import androidx.lifecycle.ViewModel
import java.lang.reflect.ParameterizedType

/**
 * ViewModel 基类
 */
abstract class BaseVM : ViewModel()

/**
 * 从 obj 的泛型父类链中取出 BaseVM 类型参数
 */
fun getVmClazz(obj: Any): Class<*> {
    var clazz: Class<*>? = obj.javaClass
    while (clazz != null) {
        val type = clazz.genericSuperclass
        if (type is ParameterizedType) {
            type.actualTypeArguments.forEach {
                if (it is Class<*> && BaseVM::class.java.isAssignableFrom(it)) {
                    return it
                }
            }
        }
        clazz = clazz.superclass
    }
    throw IllegalArgumentException("no BaseVM type argument in ${obj.javaClass.name}")
}
