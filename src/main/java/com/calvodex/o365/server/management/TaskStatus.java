/*
 * Names the states a task run can report and converts between them. getStatusCode turns a status
 * into an integer code, and getMessage turns that code into a message key, so a new status needs a
 * case in both switches. getTaskStatus folds a list of per-item results into one overall status.
 * The nested MessageType gives each form a message can take a number, and finds the form for a
 * given number.
 */
package com.calvodex.o365.server.management;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum TaskStatus {
    NOT_PROCESSED,
    WAITING,
    SUCCESS,
    PARTIAL_SUCCESS,
    STOPPED,
    FAILURE,
    FUTURE,
    PAUSE,
    ERROR,
    DELEGATION_EXCLUSION,
    SUCCESS_WITH_DELEGATION_EXCLUSION,
    PARTIAL_SUCCESS_WITH_DELEGATION_EXCLUSION,
    FAILURE_WITH_DELEGATION_EXCLUSION,
    DELEGATION_ERROR,
    PARTIAL_SUCCESS_WITH_DELEGATION_ERROR,
    FAILURE_WITH_DELEGATION_ERROR,
    INVALID_ATTRIB_SET_ERROR,
    INVALID_ATTRIB_SET_WITH_DELEGATION_EXCLUSION,
    PENDING_DELAYED_TASK;

    /**
     * Counts SUCCESS and FAILURE entries and returns PARTIAL_SUCCESS as soon as it meets any other
     * status. For example, [SUCCESS, FAILURE, SUCCESS] counts 2 and 1, giving PARTIAL_SUCCESS;
     * [SUCCESS, SUCCESS] gives SUCCESS; [SUCCESS, WAITING] returns PARTIAL_SUCCESS when it reaches
     * WAITING.
     */
    public static TaskStatus getTaskStatus(List<TaskStatus> statusList) {
        TaskStatus status = PARTIAL_SUCCESS;
        int success = 0;
        int failure = 0;
        for (TaskStatus taskStatus : statusList) {
            if (taskStatus.equals(SUCCESS)) {
                success++;
            } else if (taskStatus.equals(FAILURE)) {
                failure++;
            } else {
                return status;
            }
        }
        if (success != 0 && failure != 0) {
            status = PARTIAL_SUCCESS;
        } else if (success != 0) {
            status = SUCCESS;
        } else {
            status = FAILURE;
        }
        return status;
    }

    /**
     * FAILURE maps to -99 rather than 5, and getMessage expects -99; any status without a case
     * here, such as DELEGATION_EXCLUSION, gets -1.
     */
    public static int getStatusCode(TaskStatus status) {
        switch (status) {
            case NOT_PROCESSED:
                return 0;
            case WAITING:
                return 1;
            case SUCCESS:
                return 2;
            case PARTIAL_SUCCESS:
                return 3;
            case STOPPED:
                return 4;
            case FAILURE:
                return -99;
            case FUTURE:
                return 6;
            case PAUSE:
                return 7;
            case ERROR:
                return 8;
            case DELEGATION_ERROR:
                return 10;
            case SUCCESS_WITH_DELEGATION_EXCLUSION:
                return 11;
            case PARTIAL_SUCCESS_WITH_DELEGATION_EXCLUSION:
                return 12;
            case FAILURE_WITH_DELEGATION_EXCLUSION:
                return 13;
            case PARTIAL_SUCCESS_WITH_DELEGATION_ERROR:
                return 14;
            case FAILURE_WITH_DELEGATION_ERROR:
                return 15;
            case INVALID_ATTRIB_SET_ERROR:
                return 16;
            case INVALID_ATTRIB_SET_WITH_DELEGATION_EXCLUSION:
                return 17;
            case PENDING_DELAYED_TASK:
                return 18;
            default:
                return -1;
        }
    }

    /**
     * Takes the codes produced by getStatusCode and returns the matching message key; a code with
     * no case, including -1, gives null.
     */
    public static String getMessage(int status) {
        switch (status) {
            case 0:
                return "o365.mgmt.error_msg.error.not_processed";
            case 1:
                return "o365.common.text.waiting";
            case 2:
                return "o365.common.text.success";
            case 3:
                return "o365.common.text.partial_success";
            case 4:
                return "o365.common.text.stopped";
            case -99:
                return "o365.common.text.failure";
            case 6:
                return "o365.common.text.future";
            case 7:
                return "o365.common.text.paused";
            case 8:
                return "o365.common.text.error";
            case 10:
                return "o365.common.text.delegation_error";
            case 11:
                return "o365.common.text.success_delegation_exclusion";
            case 12:
                return "o365.common.text.partial_success_delegation_exclusion";
            case 13:
                return "o365.common.text.failure_delegation_exclusion";
            case 14:
                return "o365.common.text.partial_success_delegation_error";
            case 15:
                return "o365.common.text.failure_delegation_error";
            case 16:
                return "o365.mgmt.error_msg.error.invalid_attrib_set";
            case 17:
                return "o365.mgmt.task.error_status.invalid_attrib_set_with_delegation_exclusion";
            case 18:
                return "o365.common.text.pending";
        }
        return null;
    }

    /**
     * Each constant carries a fixed number, and LOOKUP inverts that numbering so a number can be
     * turned back into its constant.
     */
    public enum MessageType {
        STRING(0),
        RULE_VALIDATION(1),
        ARRAY_OF_OBJECTS(2),
        ARRAY_OF_OBJECTS_STRINGS(3);

        private static final Map<Integer, MessageType> LOOKUP = new HashMap<>();

        static {
            for (MessageType res : MessageType.values()) {
                LOOKUP.put(res.getMessageType(), res);
            }
        }

        int type;

        MessageType(int m) {
            this.type = m;
        }

        public int getMessageType() {
            return type;
        }

        /**
         * Returns null for a number that no constant carries.
         */
        public static MessageType getMessageType(int type) {
            return LOOKUP.get(type);
        }

        /**
         * The long is cast to int before the lookup, so only its low 32 bits count: 4294967297L
         * becomes 1 and finds RULE_VALIDATION. A null argument throws NullPointerException.
         */
        public static MessageType getMessageType(Long type) {
            return LOOKUP.get((int) type.longValue());
        }

        /**
         * Only STRING is not an array type.
         */
        public boolean isArrayType() {
            return this.equals(RULE_VALIDATION) || this.equals(ARRAY_OF_OBJECTS) || this.equals(ARRAY_OF_OBJECTS_STRINGS);
        }
    }
}
