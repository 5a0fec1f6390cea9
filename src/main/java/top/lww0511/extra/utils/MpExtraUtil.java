/*
 * Static helpers for reading a field by reflection and converting names.
 */
package top.lww0511.extra.utils;

import java.lang.reflect.Field;

/**
 * @description MpExtra工具类
 */
public class MpExtraUtil {

    /**
     * 反射获取对象中名为name的字段值
     */
    public static Object getValue(Object o, String name) throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField looks only at the object's own class, so an inherited field throws
        // NoSuchFieldException.
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    /**
     * 首字母小写，如 Profile 转为 profile
     */
    public static String first2Lower(String str) {
        // An empty string throws StringIndexOutOfBoundsException.
        return str.substring(0, 1).toLowerCase() + str.substring(1);
    }

    /**
     * 驼峰转下划线，如 authorTag 转为 author_tag
     */
    public static String humpToUnderline(String str) {
        // A leading capital also gets an underscore, e.g. AuthorTag becomes _author_tag.
        return str.replaceAll("([A-Z])", "_$1").toLowerCase();
    }
}
