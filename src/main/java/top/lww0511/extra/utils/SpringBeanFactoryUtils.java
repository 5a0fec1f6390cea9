/*
 * Spring calls setApplicationContext when it creates this component and the context is stored in a
 * static field, so code that is not a bean can look up beans through getApplicationContext.
 */
package top.lww0511.extra.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * @description 持有Spring的ApplicationContext，供拦截器获取Mapper
 */
@Component
public class SpringBeanFactoryUtils implements ApplicationContextAware {

    /**
     * Null until Spring creates this component; a later context replaces it.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
