/*
 * Fills One2One-annotated fields after MyBatis maps each result object, assigning the single row
 * whose as column equals the object's self value. The bean name comes from the field's declared
 * type. The mapper comes from the annotation or, when that is left at its BaseMapper default, from
 * a bean named with a Mapper suffix and then a Dao suffix. The nested selectOne re-enters this
 * interceptor, so a per-thread set of field=value keys blocks a fill that is already running on
 * this thread. handleOne2OneAnnotation is public and can be called directly on any object.
 */
package top.lww0511.extra.interceptor;

import com.baomidou.mybatisplus.core.conditions.Condition;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import top.lww0511.extra.annotation.One2One;
import top.lww0511.extra.utils.MpExtraUtil;
import top.lww0511.extra.utils.SpringBeanFactoryUtils;

/**
 * @description 一对一拦截器
 */
@Intercepts(
        {
                @Signature(
                        type = ResultSetHandler.class,
                        method = "handleResultSets",
                        args = Statement.class
                )
        }
)
public class One2OneInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(One2OneInterceptor.class);

    // 当前线程正在填充的关联(字段=值)
    private static final ThreadLocal<Set<String>> FILLING = ThreadLocal.withInitial(HashSet::new);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {

        // Proceeding first yields the mapped objects; a null result is returned untouched.
        Object result = invocation.proceed();
        if (result == null) {
            return null;
        }else {
            // Elements of an ArrayList result are filled one by one; any other non-null result is
            // filled as a single object.
            if(result instanceof ArrayList){
                ArrayList list = (ArrayList)result;
                for (Object o : list) {
                    handleOne2OneAnnotation(o);
                }
            }else{
                handleOne2OneAnnotation(result);
            }
        }
        return result;
    }

    @Override
    public Object plugin(Object o) {
        return Plugin.wrap(o, this);
    }

    @Override
    public void setProperties(Properties properties) {

    }

    @SneakyThrows
    public void handleOne2OneAnnotation(Object o) {
        Class<?> aClass = o.getClass();
        // 当前实体对应的表名，用于默认关联字段
        String tableName = MpExtraUtil.humpToUnderline(MpExtraUtil.first2Lower(aClass.getSimpleName()));
        Field[] fields = aClass.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            One2One one2One = field.getAnnotation(One2One.class);
            if(one2One != null){
                // Unlike One2Many, the name comes from the field's own type, so a field of type
                // Address tries first2Lower("Address") followed by Mapper, then by Dao.
                String simpleName = MpExtraUtil.first2Lower(field.getType().getSimpleName());

                // self 键值
                String self = one2One.self();
                Object value = MpExtraUtil.getValue(o, self);

                // 关联字段
                String as = one2One.as();
                // An empty as becomes tableName followed by _id.
                if(StringUtils.isEmpty(as)){
                    as = tableName + "_id";
                }

                // 对应Mapper
                Class<? extends BaseMapper> mapper = one2One.mapper();
                BaseMapper baseMapper;
                // Only the untouched default, or a class whose simple name matches BaseMapper
                // ignoring case, triggers lookup by name.
                if("BaseMapper".equalsIgnoreCase(mapper.getSimpleName())){
                    Object bean = null;
                    try{
                        // A missing bean throws; the exception is ignored so the Dao suffix is
                        // tried next.
                        bean = SpringBeanFactoryUtils.getApplicationContext().getBean(simpleName+"Mapper");
                    }catch(Exception e){
                        //nothing to do
                    }

                    if(bean == null){
                        try{
                            bean = SpringBeanFactoryUtils.getApplicationContext().getBean(simpleName+"Dao");
                        }catch(Exception e){
                            //nothing to do
                        }
                    }

                    // When neither name resolves, this exception propagates out of intercept and
                    // the original query fails.
                    if(bean == null){
                        throw new IllegalArgumentException(simpleName + " Mapper命名不规范,请以 实体类名 + Mapper 或者 实体类名 + Dao 命名 Mybatis 文件");
                    }

                    baseMapper = (BaseMapper)bean;
                }else{
                    // An explicit mapper class is fetched by type, and a missing or ambiguous bean
                    // of that class fails the call.
                    baseMapper = SpringBeanFactoryUtils.getApplicationContext().getBean(mapper);
                }

                // The condition uses the value as read, even when it is null.
                QueryWrapper<Object> eq = Condition.create().eq(as, value);
                // 互相引用时，正在填充的同一关联不再嵌套填充，字段留空，避免无限递归
                String key = field + "=" + value;
                // When this field/value pair is already being filled higher up the stack, the
                // field is left as it was.
                if(!FILLING.get().add(key)){
                    continue;
                }
                Object one;
                try{
                    // selectOne expects at most one row to match the condition; zero rows assigns
                    // null.
                    one = baseMapper.selectOne(eq);
                }finally{
                    // The key is removed whether or not the select succeeds, so the same pair can
                    // be filled again later on this thread.
                    FILLING.get().remove(key);
                }

                // 对字段赋值
                field.set(o, one);
            }
        }

    }
}
