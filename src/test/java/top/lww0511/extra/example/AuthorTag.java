/*
 * Join table row that links one author id to one tag id.
 */
package top.lww0511.extra.example;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description 示例: 作者与标签的中间表
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthorTag {

    private Long id;

    private Long authorId;

    private Long tagId;
}
