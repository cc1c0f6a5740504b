package com.pridevik.watcher;

public final class R {
	private R() {
	}

	public static final class id {
		public static final int app_name = 2131361952;
		public static final int app_pkg = 2131361955;
		public static final int delBtn = 2131362121;
		public static final int openBtn = 2131362744;
		public static final int radioGroup = 2131362811;
		public static final int scanBtn = 2131362856;

		private id() {
		}
	}

	public static final class layout {
		public static final int activity_log = 2131558434;

		private layout() {
		}
	}

	public static final class string {
		public static final int del_log = 2131886283;
		public static final int file_manager = 2131886375;
		public static final int log_state = 2131886434;
		public static final int open_log_file = 2131886575;
		public static final int scan_log_content = 2131886602;
		public static final int selected_files = 2131886608;

		private string() {
		}
	}

	public static final class xml {
		public static final int simple_lib_provider_paths = 2132082697;

		private xml() {
		}
	}
}
