package com.se.iotbridge.forum.sampling;

import com.se.gxl.forum.service.ForumService;
import com.se.iotbridge.database.RedisDatabase;
import com.se.iotbridge.sampler.SamplerManager;

/**
 * The forum service of the sampling groups, as the data buffer builds it.
 */
public class SamplerForumServiceImpl implements ForumService {
    private final RedisDatabase redis;
    private final SamplerManager samplerManager;

    public SamplerForumServiceImpl(RedisDatabase redis, SamplerManager samplerManager) {
        this.redis = redis;
        this.samplerManager = samplerManager;
    }
}
