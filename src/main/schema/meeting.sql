-- Schema of the meeting DB seeded from the asset dat/meeting.dat (MeetingSqliteHelper copies it to
-- meeting_<uid>.db; onCreate builds nothing). build/meeting_db.py turns this text into the asset.
-- Columns are those the Oper* classes and MainPro write, read, filter or sort on; the entity
-- LoadFormCursor fills public fields of the same names. Ids are lower-cased GUID text, times are
-- "yyyy-MM-dd HH:mm:ss" text. No rows: MainPro.OpenDB adds the default tags and
-- ConfigController.initFromDB the settings row of each user.

-- OperNoteInfo / NoteInfo
CREATE TABLE tb_note_info (
	note_id          TEXT PRIMARY KEY,
	catalog_id       TEXT,
	note_title       TEXT,
	note_type        INTEGER,
	note_size        INTEGER,
	edit_location    TEXT,
	note_src         TEXT,
	firstItem        TEXT,
	encrypt_flag     INTEGER,
	user_id          INTEGER,
	curr_ver         INTEGER,
	create_ver       INTEGER,
	create_time      TEXT,
	modify_time      TEXT,
	delete_state     INTEGER,
	sync_state       INTEGER,
	edit_state       INTEGER,
	conflict_state   INTEGER,
	need_upload      INTEGER,
	from_id          INTEGER,
	star_level       INTEGER,
	finish_date      TEXT,
	finish_state     INTEGER,
	begin_time       TEXT,
	end_time         TEXT,
	ext_info         TEXT,
	todo_schedule_id TEXT,
	file_path        TEXT,
	file_ext         TEXT
);

-- OperItemInfo / ItemInfo; item_order is only sorted on (MainPro.getItemsByNoteID), never written
CREATE TABLE tb_item_info (
	item_id        TEXT,
	note_id        TEXT,
	user_id        INTEGER,
	creator_id     INTEGER,
	item_type      INTEGER,
	item_ext       TEXT,
	item_size      INTEGER,
	item_title     TEXT,
	item_order     INTEGER,
	encrypt_flag   INTEGER,
	curr_ver       INTEGER,
	create_ver     INTEGER,
	create_time    TEXT,
	modify_time    TEXT,
	delete_state   INTEGER,
	edit_state     INTEGER,
	conflict_state INTEGER,
	sync_state     INTEGER,
	need_upload    INTEGER,
	PRIMARY KEY (item_id, note_id)
);

-- OperNoteTag / NoteTag; note_id is only filtered on (OperNoteTag.GetSingleNoteTagList), never written
CREATE TABLE tb_tag_tree (
	tag_id         TEXT PRIMARY KEY,
	tag_order      INTEGER,
	tag_name       TEXT,
	color          TEXT,
	catalog_id     TEXT,
	note_id        TEXT,
	user_id        INTEGER,
	curr_ver       INTEGER,
	create_ver     INTEGER,
	create_time    TEXT,
	modify_time    TEXT,
	delete_state   INTEGER,
	sync_state     INTEGER,
	edit_state     INTEGER,
	conflict_state INTEGER,
	need_upload    INTEGER
);

-- OperNoteXTag / NoteXTag
CREATE TABLE tb_note_x_tag (
	tag_id         TEXT,
	note_id        TEXT,
	user_id        INTEGER,
	catalog_id     TEXT,
	curr_ver       INTEGER,
	create_ver     INTEGER,
	create_time    TEXT,
	modify_time    TEXT,
	delete_state   INTEGER,
	sync_state     INTEGER,
	edit_state     INTEGER,
	conflict_state INTEGER,
	need_upload    INTEGER,
	PRIMARY KEY (tag_id, note_id)
);

-- OperNoteXTaskId / NoteXTaskId
CREATE TABLE tb_note_x_taskid (
	task_id        TEXT,
	note_id        TEXT,
	user_id        INTEGER,
	server_time    TEXT,
	server_type    INTEGER,
	curr_ver       INTEGER,
	create_ver     INTEGER,
	create_time    TEXT,
	modify_time    TEXT,
	delete_state   INTEGER,
	sync_state     INTEGER,
	edit_state     INTEGER,
	conflict_state INTEGER,
	need_upload    INTEGER,
	PRIMARY KEY (task_id, note_id, user_id)
);

-- OperCatalogShare / CatalogShare; no key: a share row is told apart by note_id, user_id,
-- shared_to and, when given, contact and share_to_name, and the code checks IsExists first
CREATE TABLE tb_catalog_share (
	note_id          TEXT,
	user_id          INTEGER,
	shared_to        INTEGER,
	share_type       INTEGER,
	sns_new_shared   INTEGER,
	has_read         INTEGER,
	share_by_name    TEXT,
	share_to_name    TEXT,
	begin_time       TEXT,
	end_time         TEXT,
	note_title       TEXT,
	note_modify_time TEXT,
	catalog_id       TEXT,
	finish_state     INTEGER,
	contact          TEXT,
	oap_ext          TEXT,
	curr_ver         INTEGER,
	create_ver       INTEGER,
	create_time      TEXT,
	modify_time      TEXT,
	delete_state     INTEGER,
	sync_state       INTEGER,
	edit_state       INTEGER,
	conflict_state   INTEGER,
	need_upload      INTEGER
);

-- OperCommentInfo / CommentInfo
CREATE TABLE tb_comment_info (
	comment_id     TEXT PRIMARY KEY,
	note_id        TEXT,
	user_id        INTEGER,
	creator_id     INTEGER,
	creator_name   TEXT,
	comment        TEXT,
	comment_size   INTEGER,
	curr_ver       INTEGER,
	create_ver     INTEGER,
	create_time    TEXT,
	modify_time    TEXT,
	delete_state   INTEGER,
	sync_state     INTEGER,
	edit_state     INTEGER,
	conflict_state INTEGER,
	need_upload    INTEGER
);

-- OperCommentCount / CommentCount ("insert or replace" keyed by note_id)
CREATE TABLE tb_comment_count (
	note_id TEXT PRIMARY KEY,
	totals  INTEGER
);

-- OperSettingConfig / SettingConfig, one row per user
CREATE TABLE tb_setting_config (
	uid                         INTEGER PRIMARY KEY,
	sort_mode                   INTEGER,
	display_mode                INTEGER,
	ignore_time_enable          INTEGER,
	ignore_start_time           TEXT,
	ignore_end_time             TEXT,
	remind_mode                 INTEGER,
	remind_ringtone             TEXT,
	auto_sync_interval          INTEGER,
	auto_sync_wifi_only         INTEGER,
	auto_download_when_notified INTEGER,
	font_size                   INTEGER,
	loacal_password             TEXT,
	last_syn_time               TEXT
);

-- OperVersionInfo / VersionInfo ("insert or replace" keyed by user, table and type)
CREATE TABLE tb_version_info (
	user_id    INTEGER,
	table_name TEXT,
	max_ver    INTEGER,
	type       INTEGER,
	PRIMARY KEY (user_id, table_name, type)
);
