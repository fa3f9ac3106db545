# Initial data for schema version 87: the default permission scheme (id 1), with the grants that
# DefaultPermissionManager.checkAndCreateDefaultPS gives a new default scheme.
INSERT INTO cru_perm_scheme (cru_perm_scheme_id, cru_name) VALUES (1, 'default');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'author', 'action:commentOnReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'author', 'action:viewReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'creator', 'action:abandonReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'creator', 'action:closeReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'creator', 'action:deleteReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'creator', 'action:modifyReviewFiles');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'creator', 'action:recoverReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'creator', 'action:submitReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'creator', 'action:viewReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'moderator', 'action:approveReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'moderator', 'action:commentOnReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'moderator', 'action:closeReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'moderator', 'action:modifyReviewFiles');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'moderator', 'action:recoverReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'moderator', 'action:rejectReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'moderator', 'action:reopenReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'moderator', 'action:summarizeReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'moderator', 'action:viewReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'reviewer', 'action:commentOnReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'reviewer', 'action:completeReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'reviewer', 'action:uncompleteReview');
INSERT INTO cru_perm_scheme_role (cru_perm_scheme_id, cru_pid, cru_action_name) VALUES (1, 'reviewer', 'action:viewReview');
INSERT INTO cru_perm_scheme_all_user (cru_perm_scheme_id, cru_action_name) VALUES (1, 'action:viewReview');
INSERT INTO cru_perm_scheme_all_user (cru_perm_scheme_id, cru_action_name) VALUES (1, 'action:createReview');

# Ids come from one sequence; the rows above took id 1.
ALTER SEQUENCE hibernate_sequence RESTART WITH 2;
