/*
 * Profile row that points to its author through authorId.
 */
package top.lww0511.extra.example;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description 示例: 个人资料
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Profile {

    private Long id;

    private Long authorId;

    private String bio;
}
