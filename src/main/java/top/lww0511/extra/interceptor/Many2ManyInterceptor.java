/*
 * Fills Many2Many-annotated fields on the objects a query returns, once MyBatis has mapped the
 * result set. For each such field it reads the self value, selects join-table rows whose leftMid
 * column equals that value, and collects their rightMid values. It then selects right-table rows
 * whose right column is in that collection. Both mappers are fetched by class from the Spring
 * application context. Those follow-up selects pass through this same interceptor, so nested fills
 * recurse; a per-thread set of field=value keys stops the recursion.
 */
package top.lww0511.extra.interceptor;

import com.baomidou.mybatisplus.core.conditions.Condition;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

import top.lww0511.extra.annotation.Many2Many;
import top.lww0511.extra.utils.MpExtraUtil;
import top.lww0511.extra.utils.SpringBeanFactoryUtils;

/**
 * @description 多对多拦截器
 */
@Intercepts(
        {
                // Hooking handleResultSets(Statement) means this runs for every mapped query,
                // including the selects it issues itself.
                @Signature(
                        type = ResultSetHandler.class,
                        method = "handleResultSets",
                        args = Statement.class
                )
        }
)
public class Many2ManyInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(Many2ManyInterceptor.class);

    // 当前线程正在填充的关联(字段=值)
    private static final ThreadLocal<Set<String>> FILLING = ThreadLocal.withInitial(HashSet::new);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // Proceeds first so the mapped objects exist before any field is filled.
        Object result = invocation.proceed();
        if (result == null) {
            return null;
        }else {
            // Each element of an ArrayList result is handled on its own; any other non-null result
            // is handled as one object.
            if(result instanceof ArrayList){
                ArrayList list = (ArrayList)result;
                for (Object o : list) {
                    handleMany2ManyAnnotation(o);
                }
            }else{
                handleMany2ManyAnnotation(result);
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
    private void handleMany2ManyAnnotation(Object o) {
        Class<?> aClass = o.getClass();
        // getDeclaredFields covers only fields declared on the runtime class itself, so annotated
        // fields inherited from a superclass are not filled.
        Field[] fields = aClass.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            Many2Many many2Many = field.getAnnotation(Many2Many.class);
            if(many2Many != null){
                // self 键值
                String self = many2Many.self();
                Object value = MpExtraUtil.getValue(o, self);
                // 中间表的左键
                String leftMid = many2Many.leftMid();
                // 中间表对应的mapper
                Class<? extends BaseMapper> midMapper = many2Many.midMapper();
                // getBean by type fails when the context holds no single bean of that class, and
                // that failure escapes through SneakyThrows.
                BaseMapper middleMapper = SpringBeanFactoryUtils.getApplicationContext().getBean(midMapper);
                QueryWrapper<Object> midWrapper = Condition.create().eq(leftMid, value);
                // Example: self value 7 with join rows (7,3) and (7,5) gives ids [3,5], and the
                // right select becomes right IN (3,5).
                List<Map<String, Object>> list = middleMapper.selectMaps(midWrapper);
                // 中间表对应的右键
                String rightMid = many2Many.rightMid();
                List<Object> ids = new ArrayList<>();
                list.forEach(e ->{
                    // A row lacking a rightMid key adds null to ids.
                    ids.add(e.get(rightMid));
                });
                // 右表的字段
                String right = many2Many.right();
                // 右mapper
                Class<? extends BaseMapper> mapper = many2Many.rightMapper();
                BaseMapper baseMapper = SpringBeanFactoryUtils.getApplicationContext().getBean(mapper);
                QueryWrapper<Object> baseWrapper = Condition.create().in(right, ids);
                // 互相引用时，正在填充的同一关联不再嵌套填充，字段留空，避免无限递归
                String key = field + "=" + value;
                // add returns false when this field/value fill is already in progress higher up
                // the stack; the field then keeps whatever value it had.
                if(!FILLING.get().add(key)){
                    continue;
                }
                // 中间表没有关联行时不查右表，赋空列表
                List res;
                try{
                    res = ids.isEmpty() ? new ArrayList<>() : baseMapper.selectList(baseWrapper);
                }finally{
                    // Removing in finally empties the set after each fill even when the select
                    // throws, so a later query on the same thread is not skipped.
                    FILLING.get().remove(key);
                }
                // 赋值给字段
                field.set(o, res);
            }
        }
    }
}
