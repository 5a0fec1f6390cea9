package top.lww0511.extra.annotation;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description 一对多注解
 */
@Inherited
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface One2Many {

    /**
     * 当前表的值从self获得
     */
    String self() default "id";

    /**
     * 关联表中的关联字段
     * 为空时默认为 {当前表名}_id
     */
    String as() default "";

    /**
     * 默认为spring的applicationContext中的Bean
     * 默认为{实体类名首字母小写}Mapper或者{实体类名首字母小写}Dao
     * 如User，则默认为userMapper或userDao
     */
    Class<? extends BaseMapper> mapper() default BaseMapper.class;
}
