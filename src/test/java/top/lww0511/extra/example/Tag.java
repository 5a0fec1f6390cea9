/*
 * Tag row, reached from authors only through AuthorTag rows.
 */
package top.lww0511.extra.example;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description 示例: 标签
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Tag {

    private Long id;

    private String label;
}
