package top.lww0511.extra.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * @description 示例: 个人资料Dao(按Dao命名，走默认的Dao查找)
 */
public interface ProfileDao extends BaseMapper<Profile> {

}
