/*
 * Book row whose authorId ties it to the author that owns it.
 */
package top.lww0511.extra.example;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description 示例: 书
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Book {

    private Long id;

    private Long authorId;

    private String title;
}
