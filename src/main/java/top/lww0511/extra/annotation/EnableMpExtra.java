package top.lww0511.extra.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

import top.lww0511.extra.config.MybatisExtraConfig;

/**
 * @description 启用MpExtra
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({MybatisExtraConfig.class})
public @interface EnableMpExtra {

}
