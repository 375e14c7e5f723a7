// Stand-in for the forum's service type, which no registry serves: the data buffer only hands it on.
package com.se.gxl.forum.service;

public interface ForumService {
}
