/*
 * Example entity for the author table with three relation fields. The fields are marked as not
 * being columns, so the generated SQL leaves them out, and the interceptors fill them after a
 * query.
 */
package top.lww0511.extra.example;

import com.baomidou.mybatisplus.annotation.TableField;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import top.lww0511.extra.annotation.Many2Many;
import top.lww0511.extra.annotation.One2Many;
import top.lww0511.extra.annotation.One2One;

/**
 * @description 示例: 作者
 */
@Data
@NoArgsConstructor
public class Author {

    private Long id;

    private String name;

    /**
     * 默认按 author_id 关联，mapper 为 profileMapper 或 profileDao
     */
    @One2One
    @TableField(exist = false)
    private Profile profile;

    /**
     * Uses the defaults; the tests expect books matched by their author_id.
     */
    @One2Many
    @TableField(exist = false)
    private List<Book> books;

    /**
     * The join table links this author's id through author_id, and tag_id picks tags through
     * TagMapper.
     */
    @Many2Many(leftMid = "author_id", rightMid = "tag_id", midMapper = AuthorTagMapper.class, rightMapper = TagMapper.class)
    @TableField(exist = false)
    private List<Tag> tags;

    /**
     * Used for inserts; the relation fields stay null.
     */
    public Author(Long id, String name) {
        this.id = id;
        this.name = name;
    }
}
