package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;

/**
 * User Group data access object.
 */
public interface UserGroupDAO extends MutableDAO<UserGroup>, NamedDAO<UserGroup>, AuthorityHolderDAO<UserGroup> {

    /**
     * Add subgroup to group. This subgroup will be removed when group itself is removed.
     *
     * @param groupId id of the group.
     * @param subgroupId id of the subgroup.
     * @throws DataAccessException if subgroup cannot be added
     */
    void addSubgroup(String groupId, String subgroupId) throws DataAccessException;

    /**
     * Remove subgroup from group.
     *
     * @param groupId id of the group.
     * @param subgroupId id of the subgroup.
     * @throws DataAccessException if subgroup cannot be removed
     */
    void removeSubgroup(String groupId, String subgroupId) throws DataAccessException;

    /**
     * Add user to group.
     *
     * @param groupId id of the group.
     * @param userId id of the user.
     * @throws DataAccessException if user cannot be added
     */
    void addUser(String groupId, String userId) throws DataAccessException;

    /**
     * Remove user from group.
     *
     * @param groupId id of the group.
     * @param userId id of the user.
     * @throws DataAccessException if user cannot be removed
     */
    void removeUser(String groupId, String userId) throws DataAccessException;

    /**
     * Returns "All Users" group.
     *
     * @return "All Users" group.
     */
    UserGroup getRootUserGroup();
}
