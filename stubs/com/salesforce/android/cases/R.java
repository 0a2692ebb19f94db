// Stand-in for the R class of the Salesforce support-cases SDK (not served): its resources are
// the app's own (src/main/res, cases_*.xml and the layouts the cases code inflates), so each
// id here is the app's id of the same name.
package com.salesforce.android.cases;

public final class R {
    public static final class attr {
        public static final int colorControlNormal = com.quaridor.suteyoil.R.attr.colorControlNormal;
    }

    public static final class color {
        public static final int salesforce_contrast_secondary = com.quaridor.suteyoil.R.color.salesforce_contrast_secondary;
        public static final int salesforce_feedback_secondary = com.quaridor.suteyoil.R.color.salesforce_feedback_secondary;
        public static final int cases_error_snackbar_action_text_color = com.quaridor.suteyoil.R.color.cases_error_snackbar_action_text_color;
        public static final int cases_error_snackbar_background_color = com.quaridor.suteyoil.R.color.cases_error_snackbar_background_color;
        public static final int cases_error_snackbar_text_color = com.quaridor.suteyoil.R.color.cases_error_snackbar_text_color;
        public static final int cases_default_snackbar_text_color = com.quaridor.suteyoil.R.color.cases_default_snackbar_text_color;
        public static final int cases_snackbar_refresh_text_color = com.quaridor.suteyoil.R.color.cases_snackbar_refresh_text_color;
    }

    public static final class dimen {
        public static final int cases_case_list_divider_left_padding = com.quaridor.suteyoil.R.dimen.cases_case_list_divider_left_padding;
        public static final int cases_case_list_check_horizontal_margin = com.quaridor.suteyoil.R.dimen.cases_case_list_check_horizontal_margin;
    }

    public static final class drawable {
        public static final int cases_ic_arrow_back = com.quaridor.suteyoil.R.drawable.cases_ic_arrow_back;
        public static final int cases_ic_clear = com.quaridor.suteyoil.R.drawable.cases_ic_clear;
        public static final int cases_list_divider = com.quaridor.suteyoil.R.drawable.cases_list_divider;
        public static final int cases_ic_check = com.quaridor.suteyoil.R.drawable.cases_ic_check;
    }

    public static final class id {
        public static final int toolbar = com.quaridor.suteyoil.R.id.toolbar;
        public static final int case_feed_container = com.quaridor.suteyoil.R.id.case_feed_container;
        public static final int recycler_view = com.quaridor.suteyoil.R.id.recycler_view;
        public static final int progress_spinner = com.quaridor.suteyoil.R.id.progress_spinner;
        public static final int case_generic_error_view = com.quaridor.suteyoil.R.id.case_generic_error_view;
        public static final int case_network_error_view = com.quaridor.suteyoil.R.id.case_network_error_view;
        public static final int salesforce_message_input = com.quaridor.suteyoil.R.id.salesforce_message_input;
        public static final int salesforce_send_message_button = com.quaridor.suteyoil.R.id.salesforce_send_message_button;
        public static final int swipe_refresh_layout = com.quaridor.suteyoil.R.id.swipe_refresh_layout;
        public static final int case_list_swipe_refresh = com.quaridor.suteyoil.R.id.case_list_swipe_refresh;
        public static final int case_list_recycler = com.quaridor.suteyoil.R.id.case_list_recycler;
        public static final int case_list_empty_view = com.quaridor.suteyoil.R.id.case_list_empty_view;
        public static final int create_case_button = com.quaridor.suteyoil.R.id.create_case_button;
        public static final int case_generic_error_message = com.quaridor.suteyoil.R.id.case_generic_error_message;
        public static final int case_time = com.quaridor.suteyoil.R.id.case_time;
        public static final int case_subject = com.quaridor.suteyoil.R.id.case_subject;
        public static final int case_message = com.quaridor.suteyoil.R.id.case_message;
        public static final int unread_indicator = com.quaridor.suteyoil.R.id.unread_indicator;
    }

    public static final class layout {
        public static final int case_feed_view = com.quaridor.suteyoil.R.layout.case_feed_view;
        public static final int case_list_view = com.quaridor.suteyoil.R.layout.case_list_view;
        public static final int case_list_item = com.quaridor.suteyoil.R.layout.case_list_item;
        public static final int cases_message_item = com.quaridor.suteyoil.R.layout.cases_message_item;
    }

    public static final class string {
        public static final int cases_navigate_back_content_description = com.quaridor.suteyoil.R.string.cases_navigate_back_content_description;
        public static final int cases_post_comment_error_snackbar_text = com.quaridor.suteyoil.R.string.cases_post_comment_error_snackbar_text;
        public static final int cases_snackbar_retry_action_text = com.quaridor.suteyoil.R.string.cases_snackbar_retry_action_text;
        public static final int cases_close_button_text = com.quaridor.suteyoil.R.string.cases_close_button_text;
        public static final int cases_list_view_error_subtitle_text = com.quaridor.suteyoil.R.string.cases_list_view_error_subtitle_text;
        public static final int cases_generic_error_title_text = com.quaridor.suteyoil.R.string.cases_generic_error_title_text;
        public static final int cases_case_list_item_removed_snackbar_message_text = com.quaridor.suteyoil.R.string.cases_case_list_item_removed_snackbar_message_text;
        public static final int cases_snackbar_undo_action_text = com.quaridor.suteyoil.R.string.cases_snackbar_undo_action_text;
        public static final int cases_network_error_title_text = com.quaridor.suteyoil.R.string.cases_network_error_title_text;
        public static final int cases_case_list_out_of_date_snackbar_text = com.quaridor.suteyoil.R.string.cases_case_list_out_of_date_snackbar_text;
        public static final int cases_snackbar_refresh_action_text = com.quaridor.suteyoil.R.string.cases_snackbar_refresh_action_text;
        public static final int cases_send_button_text = com.quaridor.suteyoil.R.string.cases_send_button_text;
    }
}
