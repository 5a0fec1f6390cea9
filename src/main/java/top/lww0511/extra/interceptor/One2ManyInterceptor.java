/*
 * Fills One2Many-annotated collection fields after MyBatis maps each result object. The bean name
 * is derived from the field's generic element type, and a query is built where the as column
 * equals the object's self value. The selectList result is assigned to the field. The mapper is
 * either the class named in the annotation or, when that is left at its BaseMapper default, a bean
 * looked up by name with a Mapper suffix and then a Dao suffix. A per-thread set of field=value
 * keys guards against endless recursion, since the nested selectList passes through this same
 * interceptor.
 */
package top.lww0511.extra.interceptor;

import com.baomidou.mybatisplus.core.conditions.Condition;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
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

import top.lww0511.extra.annotation.One2Many;
import top.lww0511.extra.utils.MpExtraUtil;
import top.lww0511.extra.utils.SpringBeanFactoryUtils;

/**
 * @description 一对多拦截器
 */
@Intercepts(
        {
                @Signature(
                        type = ResultSetHandler.class,
                        args = Statement.class,
                        method = "handleResultSets"
                )
        }
)
public class One2ManyInterceptor implements Interceptor {
    private static final Logger log = LoggerFactory.getLogger(One2ManyInterceptor.class);

    // 当前线程正在填充的关联(字段=值)
    private static final ThreadLocal<Set<String>> FILLING = ThreadLocal.withInitial(HashSet::new);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The mapped result must exist before its fields can be set; null results pass straight
        // through.
        Object result = invocation.proceed();
        if (result == null) {
            return null;
        }else {
            // Each element of an ArrayList result is filled; any other non-null result is treated
            // as a single entity.
            if(result instanceof ArrayList){
                ArrayList list = (ArrayList)result;
                for (Object o : list) {
                    handleOne2ManyAnnotation(o);
                }
            }else{
                handleOne2ManyAnnotation(result);
            }
        }
        return result;
    }

    @SneakyThrows
    private void handleOne2ManyAnnotation(Object o) {
        Class<?> aClass = o.getClass();
        // 当前实体对应的表名，用于默认关联字段
        String tableName = MpExtraUtil.humpToUnderline(MpExtraUtil.first2Lower(aClass.getSimpleName()));
        Field[] fields = aClass.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            One2Many one2Many = field.getAnnotation(One2Many.class);
            if(one2Many != null){
                // The cast requires the annotated field to be declared with a type argument, such
                // as List<Order>; a raw field type throws ClassCastException here.
                ParameterizedType pt = (ParameterizedType) field.getGenericType();
                Class<?> realClass = (Class) pt.getActualTypeArguments()[0];
                String simpleName = MpExtraUtil.first2Lower(realClass.getSimpleName());

                // self 键值
                String self = one2Many.self();
                Object value = MpExtraUtil.getValue(o, self);
                // 关联字段
                String as = one2Many.as();
                // An empty as falls back to tableName followed by _id.
                if(StringUtils.isEmpty(as)){
                    as = tableName + "_id";
                }
                // 对应的mapper
                Class<? extends BaseMapper> mapper = one2Many.mapper();
                BaseMapper baseMapper;
                // The annotation default is BaseMapper.class, so this branch means no mapper was
                // named; any class whose simple name equals BaseMapper ignoring case also lands
                // here.
                if("BaseMapper".equalsIgnoreCase(mapper.getSimpleName())){
                    Object bean = null;
                    // getBean by name throws when no such bean exists, and the exception is
                    // swallowed so that the Dao name can be tried next.
                    try{
                        bean = SpringBeanFactoryUtils.getApplicationContext().getBean(simpleName + "Mapper");
                    }catch(Exception e){
                        //nothing to do
                    }

                    if(bean == null){
                        try{
                            bean = SpringBeanFactoryUtils.getApplicationContext().getBean(simpleName + "Dao");
                        }catch(Exception e){
                            //nothing to do
                        }

                    }

                    // Throwing here ends the whole intercept call, so the original query fails
                    // rather than returning a half-filled result.
                    if(bean == null){
                        throw new IllegalArgumentException(simpleName + " Mapper命名不规范,请以 实体类名 + Mapper 或者 实体类名 + Dao 命名 Mybatis 文件");
                    }

                    baseMapper = (BaseMapper)bean;
                }else{
                    baseMapper = SpringBeanFactoryUtils.getApplicationContext().getBean(mapper);
                }

                // The select runs even when value is null; whatever rows match that condition are
                // assigned.
                QueryWrapper<Object> eq = Condition.create().eq(as, value);
                // 互相引用时，正在填充的同一关联不再嵌套填充，字段留空，避免无限递归
                String key = field + "=" + value;
                // A repeat of an in-progress field/value pair is skipped, leaving that nested
                // field unfilled.
                if(!FILLING.get().add(key)){
                    continue;
                }
                Object list;
                try{
                    list = baseMapper.selectList(eq);
                }finally{
                    // Clearing in finally keeps a failed select from blocking later fills on the
                    // same thread.
                    FILLING.get().remove(key);
                }
                // 对字段赋值
                field.set(o, list);
            }
        }
    }

    @Override
    public Object plugin(Object o) {
        return Plugin.wrap(o, this);
    }

    @Override
    public void setProperties(Properties properties) {

    }
}
