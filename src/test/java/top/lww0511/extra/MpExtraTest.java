package top.lww0511.extra;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import top.lww0511.extra.annotation.One2Many;
import top.lww0511.extra.annotation.One2One;
import top.lww0511.extra.example.Author;
import top.lww0511.extra.example.AuthorMapper;
import top.lww0511.extra.example.Book;
import top.lww0511.extra.example.ExampleApp;
import top.lww0511.extra.example.Profile;
import top.lww0511.extra.example.Tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * @description 经示例的配置(@EnableMpExtra、H2、Mapper)测试各个拦截器
 */
public class MpExtraTest {

    private static AnnotationConfigApplicationContext context;

    private static AuthorMapper authorMapper;

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(ExampleApp.class);
        ExampleApp.insertRows(context);
        authorMapper = context.getBean(AuthorMapper.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    private static Map<Long, Author> authors() {
        return authorMapper.selectList(null).stream().collect(Collectors.toMap(Author::getId, Function.identity()));
    }

    @Test
    public void one2OneFillsProfileThroughDaoOrNull() {
        Map<Long, Author> authors = authors();
        assertEquals(new Profile(1L, 1L, "Shaoxing"), authors.get(1L).getProfile());
        assertEquals(new Profile(2L, 2L, "Beijing"), authors.get(2L).getProfile());
        assertNull(authors.get(3L).getProfile());
    }

    @Test
    public void one2ManyFillsOwnBooksOrEmpty() {
        Map<Long, Author> authors = authors();
        assertEquals(Arrays.asList(new Book(1L, 1L, "Call to Arms"), new Book(2L, 1L, "Wandering")), authors.get(1L).getBooks());
        assertEquals(Collections.singletonList(new Book(3L, 2L, "Rickshaw Boy")), authors.get(2L).getBooks());
        assertEquals(Collections.emptyList(), authors.get(3L).getBooks());
    }

    @Test
    public void many2ManyFillsOwnTagsOrEmpty() {
        Map<Long, Author> authors = authors();
        assertEquals(Arrays.asList(new Tag(1L, "novel"), new Tag(2L, "essay")), authors.get(1L).getTags());
        assertEquals(Arrays.asList(new Tag(1L, "novel"), new Tag(3L, "drama")), authors.get(2L).getTags());
        assertEquals(Collections.emptyList(), authors.get(3L).getTags());
    }

    @Test
    public void printSqlShowsBoundValues() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            authorMapper.selectById(2L);
        } finally {
            System.setErr(err);
        }
        // 普通参数与wrapper的参数都替换为值
        assertTrue(out.toString(), out.toString().contains("SELECT id,name FROM author WHERE id=2"));
        assertTrue(out.toString(), out.toString().contains("SELECT id,label FROM tag WHERE id IN (1,3)"));
    }

    @Data
    public static class Pen {
        private Long id;
    }

    @Data
    public static class OnePen {
        private Long id;
        @One2One
        private Pen pen;
    }

    @Data
    public static class ManyPens {
        private Long id;
        @One2Many
        private List<Pen> pens;
    }

    public interface PenOwnerMapper {
        @Select("SELECT id FROM author")
        List<OnePen> selectOnePen();

        @Select("SELECT id FROM author")
        List<ManyPens> selectManyPens();
    }

    @Test
    public void missingMapperBeanFailsNamingType() {
        SqlSessionFactory factory = context.getBean(SqlSessionFactory.class);
        factory.getConfiguration().addMapper(PenOwnerMapper.class);
        try (SqlSession session = factory.openSession()) {
            PenOwnerMapper mapper = session.getMapper(PenOwnerMapper.class);
            for (Runnable query : Arrays.<Runnable>asList(mapper::selectOnePen, mapper::selectManyPens)) {
                try {
                    query.run();
                    fail("no penMapper or penDao bean");
                } catch (RuntimeException e) {
                    assertTrue(e.getCause() instanceof IllegalArgumentException);
                    assertTrue(e.getCause().getMessage().startsWith("pen Mapper命名不规范"));
                }
            }
        }
    }
}
