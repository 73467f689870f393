/*
 * Extends Task without adding any members of its own.
 */
package scheduling;

import reactive.Task;

public interface ScheduledTask extends Task {
}
