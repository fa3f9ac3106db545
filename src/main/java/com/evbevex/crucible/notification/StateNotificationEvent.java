/*
 * Notifies that a review has entered a new state, recording the state name in the note when the
 * event is built, so the reported state is the one at that moment. Roles to notify come from
 * StateManager's rules for that state, and e-mail delivery follows each user's state change
 * preference.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.StateManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Event for notifications about a Review moving into a new state.
 */
public class StateNotificationEvent extends BaseReviewNotificationEvent {
   public StateNotificationEvent() {
   }

   public StateNotificationEvent(User actioner, Review review) {
      super(actioner);
      setReview(review);
      setNote(review.getStateName());
   }

   public Integer getType() {
      return NotificationManager.TYPE_STATE_CHANGE;
   }

   public String getState() {
      // defaultString turns a null note into an empty string before it is used for the state rule
      // lookup.
      return StringUtils.defaultString(getNote());
   }

   public String getDescription() {
      return "State Change";
   }

   public List<Role> getRolesToNotify() {
      return StateManager.INSTANCE.getStateChangeNotificationRules(getState());
   }

   public Integer getEmailNotificationPref(User user) {
      return user.getUserProfile().getStateChangeEmailNotification();
   }
}
