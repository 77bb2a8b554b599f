/*
 * Reads a field by name through reflection, searching the object's class and then each superclass
 * in turn. It returns null when no class declares the field or when access fails.
 */
package com.xh.lkrdstu.utils;

import java.lang.reflect.Field;

/**
 * 反射工具
 */
public class ReflectUtil {

    /**
     * 读取对象的字段（含非公开字段和父类中声明的字段），读不到返回 null
     */
    public static Object getField(Object target, String fieldName) {
        // Subclasses are searched first, so a redeclared field hides its superclass copy.
        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // 到父类中找
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
