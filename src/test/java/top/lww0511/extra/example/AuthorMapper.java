package top.lww0511.extra.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * @description 示例: 作者Mapper
 */
public interface AuthorMapper extends BaseMapper<Author> {

}
