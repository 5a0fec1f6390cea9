/*
 * Logs each query that runs with its ? placeholders replaced by the values bound to it. intercept
 * lets the real handleResultSets run first, then unwraps any JDK proxies left by other plugins to
 * reach the underlying result set handler. It reads that handler's configuration and boundSql
 * fields by reflection and hands them to showSql. showSql asks getParameterValue for each
 * placeholder's value, and the query result is returned unchanged.
 */
package top.lww0511.extra.interceptor;

import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.Properties;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 打印SQL拦截器
 */
@Intercepts(
        {
                // Only handleResultSets(Statement) is intercepted, so SQL is logged only for
                // statements whose results pass through a ResultSetHandler.
                @Signature(
                        type = ResultSetHandler.class,
                        method = "handleResultSets",
                        args = Statement.class
                )
        }
)
public class PrintSqlInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(PrintSqlInterceptor.class);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The call proceeds before logging, so the result is ready first; if proceed throws,
        // nothing is logged.
        Object result = invocation.proceed();
        // 最外层拿到的是其他拦截器的代理，逐层取出被代理的ResultSetHandler
        Object target = invocation.getTarget();
        // Each Plugin proxy's handler keeps the wrapped object in a field named target, so the
        // loop peels one layer per pass until it reaches a class that is not a proxy.
        while (Proxy.isProxyClass(target.getClass())) {
            target = SystemMetaObject.forObject(Proxy.getInvocationHandler(target)).getValue("target");
        }
        // configuration and boundSql are private fields of the handler, read through MetaObject
        // because the interface does not expose them.
        MetaObject handler = SystemMetaObject.forObject(target);
        Configuration configuration = (Configuration) handler.getValue("configuration");
        BoundSql boundSql = (BoundSql) handler.getValue("boundSql");
        log.info("SQL: {}", showSql(configuration, boundSql));
        return result;
    }

    @Override
    public Object plugin(Object o) {
        // Plugin.wrap returns the object unwrapped when its type does not match the @Signature.
        return Plugin.wrap(o, this);
    }

    // No properties are read, so settings in the plugin configuration have no effect.
    @Override
    public void setProperties(Properties properties) {

    }

    // 依次用参数值替换SQL中的 ?
    private String showSql(Configuration configuration, BoundSql boundSql) {
        // Runs of whitespace collapse to single spaces so a multi-line mapper statement logs on
        // one line.
        String sql = boundSql.getSql().replaceAll("\\s+", " ").trim();
        StringBuilder sb = new StringBuilder();
        int start = 0;
        // Mappings are taken in order and each one uses up the next ?, e.g. "... WHERE id=?" with
        // id 2 becomes "... WHERE id=2".
        for (ParameterMapping mapping : boundSql.getParameterMappings()) {
            int index = sql.indexOf('?', start);
            // If there are more mappings than ? marks, the rest of the mappings are ignored.
            if(index < 0){
                break;
            }
            Object value = getParameterValue(configuration, boundSql, mapping.getProperty());
            // Strings are wrapped in single quotes; any other value goes through String.valueOf,
            // so null prints as null.
            sb.append(sql, start, index).append(value instanceof String ? "'" + value + "'" : String.valueOf(value));
            start = index + 1;
        }
        // Appends the text after the last replaced ?; with no mappings the whole collapsed SQL is
        // returned.
        return sb.append(sql.substring(start)).toString();
    }

    // 取值方式与Mybatis的DefaultParameterHandler一致，wrapper的参数(ew.paramNameValuePairs.xxx)从参数对象中取
    private Object getParameterValue(Configuration configuration, BoundSql boundSql, String property) {
        Object parameterObject = boundSql.getParameterObject();
        // Additional parameters, such as foreach items, are checked before the parameter object.
        if(boundSql.hasAdditionalParameter(property)){
            return boundSql.getAdditionalParameter(property);
        }else if(parameterObject == null){
            return null;
        }else if(configuration.getTypeHandlerRegistry().hasTypeHandler(parameterObject.getClass())){
            return parameterObject;
        }
        // Otherwise the property path is evaluated on the parameter object, whether it is a map or
        // a bean, and nested paths are followed.
        return configuration.newMetaObject(parameterObject).getValue(property);
    }
}
