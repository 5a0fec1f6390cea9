/*
 * Publishes a MybatisConfiguration bean with four result-set interceptors attached and scans the
 * top.lww0511.extra package for components.
 */
package top.lww0511.extra.config;

import com.baomidou.mybatisplus.core.MybatisConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import top.lww0511.extra.interceptor.Many2ManyInterceptor;
import top.lww0511.extra.interceptor.One2ManyInterceptor;
import top.lww0511.extra.interceptor.One2OneInterceptor;
import top.lww0511.extra.interceptor.PrintSqlInterceptor;

/**
 * @description 配置类
 */
@ComponentScan(basePackages = "top.lww0511.extra")
@Configuration
public class MybatisExtraConfig {

    @Bean
    public MybatisConfiguration getMybatisConfiguration(){
        MybatisConfiguration configuration = new MybatisConfiguration();
        // MyBatis wraps the target once per interceptor in the order added, so the last one added
        // is the outermost and its intercept runs first. The fills therefore happen inner to
        // outer: One2One first, then One2Many, then Many2Many.
        configuration.addInterceptor(new One2OneInterceptor());
        configuration.addInterceptor(new One2ManyInterceptor());
        configuration.addInterceptor(new Many2ManyInterceptor());
        configuration.addInterceptor(new PrintSqlInterceptor());
        return configuration;
    }
}
