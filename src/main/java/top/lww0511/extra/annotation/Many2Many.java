package top.lww0511.extra.annotation;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description 多对多注解(中间表)
 */
@Inherited
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Many2Many {

    /**
     * 主表对应字段
     */
    String self() default "id";

    /**
     * 中间表的关联字段(连接主表)
     */
    String leftMid();

    /**
     * 中间表的关联字段(连接从表)
     */
    String rightMid();

    /**
     * 从表的字段
     */
    String right() default "id";

    /**
     * 中间表对应mapper类
     * Mybatis的Mapper对象或者Dao对象
     */
    Class<? extends BaseMapper> midMapper();

    /**
     * 从表对应mapper类
     * Mybatis的Mapper对象或者Dao对象
     */
    Class<? extends BaseMapper> rightMapper();

}
