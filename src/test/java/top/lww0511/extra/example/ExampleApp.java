/*
 * Spring configuration shared by the example and the tests. It builds an in-memory H2 data source
 * with the schema loaded and a SqlSessionFactory from the MybatisConfiguration that the enabled
 * extra configuration supplies, and it scans the mapper interfaces in this package. insertRows
 * writes a fixed set of rows with known ids, and main prints the authors with their relations
 * filled in.
 */
package top.lww0511.extra.example;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import top.lww0511.extra.annotation.EnableMpExtra;

/**
 * @description 示例: 调用方的配置，插入几行数据后查询作者并打印关联
 */
@Configuration
@EnableMpExtra
@MapperScan("top.lww0511.extra.example")
public class ExampleApp {

    @Bean
    public DataSource dataSource() {
        // DriverManagerDataSource opens a new connection on each call, so DB_CLOSE_DELAY=-1 keeps
        // the in-memory database alive between connections; DATABASE_TO_LOWER makes unquoted names
        // lowercase.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
        // The schema runs when the bean is created, before any mapper can use the data source.
        DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(new ClassPathResource("schema.sql")), dataSource);
        return dataSource;
    }

    /**
     * 用MybatisExtraConfig生成的MybatisConfiguration(带拦截器)构建SqlSessionFactory
     */
    @Bean
    public SqlSessionFactory sqlSessionFactory(DataSource dataSource, MybatisConfiguration configuration) throws Exception {
        MybatisSqlSessionFactoryBean factoryBean = new MybatisSqlSessionFactoryBean();
        factoryBean.setDataSource(dataSource);
        factoryBean.setConfiguration(configuration);
        // getObject builds the factory with the given configuration, so plugins registered there
        // apply to every session.
        return factoryBean.getObject();
    }

    /**
     * 作者1、2有资料、书和标签，作者3都没有
     */
    public static void insertRows(ApplicationContext context) {
        AuthorMapper authorMapper = context.getBean(AuthorMapper.class);
        authorMapper.insert(new Author(1L, "Lu Xun"));
        authorMapper.insert(new Author(2L, "Lao She"));
        authorMapper.insert(new Author(3L, "Anonymous"));
        // Profiles are inserted through ProfileDao, as the package has no ProfileMapper.
        ProfileDao profileDao = context.getBean(ProfileDao.class);
        profileDao.insert(new Profile(1L, 1L, "Shaoxing"));
        profileDao.insert(new Profile(2L, 2L, "Beijing"));
        BookMapper bookMapper = context.getBean(BookMapper.class);
        bookMapper.insert(new Book(1L, 1L, "Call to Arms"));
        bookMapper.insert(new Book(2L, 1L, "Wandering"));
        bookMapper.insert(new Book(3L, 2L, "Rickshaw Boy"));
        TagMapper tagMapper = context.getBean(TagMapper.class);
        tagMapper.insert(new Tag(1L, "novel"));
        tagMapper.insert(new Tag(2L, "essay"));
        tagMapper.insert(new Tag(3L, "drama"));
        AuthorTagMapper authorTagMapper = context.getBean(AuthorTagMapper.class);
        // Author 1 gets tags 1 and 2, author 2 gets tags 1 and 3, and author 3 gets none.
        authorTagMapper.insert(new AuthorTag(1L, 1L, 1L));
        authorTagMapper.insert(new AuthorTag(2L, 1L, 2L));
        authorTagMapper.insert(new AuthorTag(3L, 2L, 1L));
        authorTagMapper.insert(new AuthorTag(4L, 2L, 3L));
    }

    public static void main(String[] args) {
        // try-with-resources closes the context, which shuts down its beans.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApp.class)) {
            insertRows(context);
            AuthorMapper authorMapper = context.getBean(AuthorMapper.class);
            // A null wrapper adds no conditions, so every author is printed.
            authorMapper.selectList(null).forEach(System.out::println);
            System.out.println(authorMapper.selectById(1L));
        }
    }
}
