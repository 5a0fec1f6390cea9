package top.lww0511.extra.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * @description 示例: 书Mapper
 */
public interface BookMapper extends BaseMapper<Book> {

}
