/*
 * Runs the example configuration end to end against in-memory H2, with the rows inserted once
 * before all tests. The relation tests read every author through authors() and check the profile,
 * books and tags of authors 1 to 3, where author 3 has none. The print test captures the logged
 * SQL. The remaining tests register mappers at run time to check the error for a relation with no
 * mapper bean and the stop on mutual references. The context is shared, so mappers and beans added
 * by one test stay for the tests after it.
 */
package top.lww0511.extra;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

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
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import top.lww0511.extra.annotation.Many2Many;
import top.lww0511.extra.annotation.One2Many;
import top.lww0511.extra.annotation.One2One;
import top.lww0511.extra.example.Author;
import top.lww0511.extra.example.AuthorMapper;
import top.lww0511.extra.example.AuthorTagMapper;
import top.lww0511.extra.example.Book;
import top.lww0511.extra.example.ExampleApp;
import top.lww0511.extra.example.Profile;
import top.lww0511.extra.example.Tag;
import top.lww0511.extra.utils.MpExtraUtil;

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
        // Creating the context runs schema.sql through the data source bean, so insertRows can
        // write rows straight away.
        context = new AnnotationConfigApplicationContext(ExampleApp.class);
        ExampleApp.insertRows(context);
        authorMapper = context.getBean(AuthorMapper.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    /**
     * Keyed by id so that lookups do not depend on row order; a duplicate id would make toMap
     * throw.
     */
    private static Map<Long, Author> authors() {
        return authorMapper.selectList(null).stream().collect(Collectors.toMap(Author::getId, Function.identity()));
    }

    @Test
    public void one2OneFillsProfileThroughDaoOrNull() {
        Map<Long, Author> authors = authors();
        assertEquals(new Profile(1L, 1L, "Shaoxing"), authors.get(1L).getProfile());
        assertEquals(new Profile(2L, 2L, "Beijing"), authors.get(2L).getProfile());
        // Author 3 has no profile row, so the single relation stays null, while the list relations
        // below come back as empty lists.
        assertNull(authors.get(3L).getProfile());
    }

    @Test
    public void one2ManyFillsOwnBooksOrEmpty() {
        Map<Long, Author> authors = authors();
        // Lists are compared in order, so books must come back in id order.
        assertEquals(Arrays.asList(new Book(1L, 1L, "Call to Arms"), new Book(2L, 1L, "Wandering")), authors.get(1L).getBooks());
        assertEquals(Collections.singletonList(new Book(3L, 2L, "Rickshaw Boy")), authors.get(2L).getBooks());
        assertEquals(Collections.emptyList(), authors.get(3L).getBooks());
    }

    @Test
    public void many2ManyFillsOwnTagsOrEmpty() {
        Map<Long, Author> authors = authors();
        // Tags go through author_tag rows: author 1 links to tags 1 and 2, author 2 to tags 1 and
        // 3.
        assertEquals(Arrays.asList(new Tag(1L, "novel"), new Tag(2L, "essay")), authors.get(1L).getTags());
        assertEquals(Arrays.asList(new Tag(1L, "novel"), new Tag(3L, "drama")), authors.get(2L).getTags());
        assertEquals(Collections.emptyList(), authors.get(3L).getTags());
    }

    @Test
    public void printSqlShowsBoundValues() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The log output is expected on System.err, which is swapped for a buffer and restored in
        // finally even if the query fails.
        System.setErr(new PrintStream(out, true));
        try {
            authorMapper.selectById(2L);
        } finally {
            System.setErr(err);
        }
        // 普通参数与wrapper的参数都替换为值
        assertTrue(out.toString(), out.toString().contains("SELECT id,name FROM author WHERE id=2"));
        // Author 2's tag ids 1 and 3, read from the join table, show up as the values of the
        // nested IN query.
        assertTrue(out.toString(), out.toString().contains("SELECT id,label FROM tag WHERE id IN (1,3)"));
    }

    /**
     * No mapper or dao bean exists for Pen, which is what the missing-mapper test needs.
     */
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

    /**
     * Added straight to the MyBatis configuration rather than as a Spring bean, so the relation
     * lookup finds no penMapper or penDao.
     */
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
            // Covers both the one-to-one and the one-to-many lookup; each must fail with an
            // IllegalArgumentException as the cause and a message that starts with the field name.
            for (Runnable query : Arrays.<Runnable>asList(mapper::selectOnePen, mapper::selectManyPens)) {
                try {
                    query.run();
                    // fail throws an AssertionError, which the RuntimeException catch does not
                    // swallow, so a query that succeeds still fails the test.
                    fail("no penMapper or penDao bean");
                } catch (RuntimeException e) {
                    assertTrue(e.getCause() instanceof IllegalArgumentException);
                    assertTrue(e.getCause().getMessage().startsWith("pen Mapper命名不规范"));
                }
            }
        }
    }

    /**
     * Mapped to the author table; works join books on author_id, and labels go through author_tag
     * in the same way as Author.tags.
     */
    @Data
    @TableName("author")
    public static class Writer {
        private Long id;
        @One2Many(as = "author_id")
        @TableField(exist = false)
        private List<Work> works;
        @Many2Many(leftMid = "author_id", rightMid = "tag_id", midMapper = AuthorTagMapper.class, rightMapper = LabelMapper.class)
        @TableField(exist = false)
        private List<Label> labels;
    }

    @Data
    @TableName("book")
    public static class Work {
        private Long id;
        private Long authorId;
        /**
         * Pairs the book's authorId with the author's id, which is the reverse of Writer.works.
         */
        @One2One(self = "authorId", as = "id")
        @TableField(exist = false)
        private Writer writer;
    }

    @Data
    @TableName("tag")
    public static class Label {
        private Long id;
        /**
         * The reverse of Writer.labels: tag_id matches this tag and author_id selects the writers.
         */
        @Many2Many(leftMid = "tag_id", rightMid = "author_id", midMapper = AuthorTagMapper.class, rightMapper = WriterMapper.class)
        @TableField(exist = false)
        private List<Writer> writers;
    }

    /**
     * These interfaces sit outside the scanned example package, so the mutual-reference test
     * registers them by hand.
     */
    public interface WriterMapper extends BaseMapper<Writer> {
    }

    public interface WorkMapper extends BaseMapper<Work> {
    }

    public interface LabelMapper extends BaseMapper<Label> {
    }

    @Test
    public void mutualReferenceStopsAtRelationBeingFilled() {
        SqlSessionFactory factory = context.getBean(SqlSessionFactory.class);
        for (Class<?> type : Arrays.asList(WriterMapper.class, WorkMapper.class, LabelMapper.class)) {
            MapperFactoryBean<?> bean = new MapperFactoryBean<>(type);
            bean.setSqlSessionFactory(factory);
            // Bean names such as writerMapper come from first2Lower, so they follow the name-based
            // mapper lookup.
            context.registerBean(MpExtraUtil.first2Lower(type.getSimpleName()), MapperFactoryBean.class, () -> bean);
        }
        // 互相引用: 嵌套查询中正在填充的同一关联留空
        Writer writer = context.getBean(WriterMapper.class).selectById(1L);
        // Writer 1 owns books 1 and 2.
        assertEquals(Arrays.asList(1L, 2L), writer.getWorks().stream().map(Work::getId).collect(Collectors.toList()));
        // The nested writer's works relation is the one still being filled, so it stays null
        // instead of recursing.
        assertNull(writer.getWorks().get(0).getWriter().getWorks());
        assertNull(writer.getLabels().get(0).getWriters().get(0).getLabels());
        Work work = context.getBean(WorkMapper.class).selectById(1L);
        // The same happens starting from a book: book 1, then its writer, then that writer's
        // books, whose writer is left null.
        assertNull(work.getWriter().getWorks().get(0).getWriter());
    }
}
