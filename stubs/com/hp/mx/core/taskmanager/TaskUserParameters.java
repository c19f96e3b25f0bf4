/* Stand-in for the management server's base of a task's data model. */
package com.hp.mx.core.taskmanager;

public class TaskUserParameters {
}
