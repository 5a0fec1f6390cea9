package top.lww0511.extra.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * @description 示例: 中间表Mapper
 */
public interface AuthorTagMapper extends BaseMapper<AuthorTag> {

}
