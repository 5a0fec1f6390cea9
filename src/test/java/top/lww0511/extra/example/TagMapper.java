package top.lww0511.extra.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * @description 示例: 标签Mapper
 */
public interface TagMapper extends BaseMapper<Tag> {

}
