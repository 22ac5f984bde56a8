-- IdM database (schema NETIDMGR): the tables, views and sequences the project's SQL uses.
-- Plain DDL that Oracle and H2 in Oracle mode both run.

-- ==== tables IdMgtDB uses ====
-- One row per NetID: the person's provisioning record (columns = ProvisioningRecord fields;
-- flags hold 'Y'/'N').
create table provisioning_master (
  netid varchar2(80) primary key, emplid varchar2(11),
  pri_first_name varchar2(60), pri_middle_name varchar2(60), pri_last_name varchar2(60),
  pri_suffix varchar2(15), pri_name varchar2(200),
  pref_first_name varchar2(60), pref_middle_name varchar2(60), pref_last_name varchar2(60),
  pref_suffix varchar2(15), pref_name varchar2(200), person_type varchar2(1),
  home_addr1 varchar2(100), home_addr2 varchar2(100), home_city varchar2(60),
  home_state varchar2(10), home_postal varchar2(20), home_phone varchar2(30),
  home_country varchar2(60), suppress_addr varchar2(1),
  pri_employee_type varchar2(30), pri_job_status varchar2(1), pri_job_title varchar2(100),
  pri_working_title varchar2(200), pri_dept_name_long varchar2(200), pri_jobcode varchar2(20),
  pri_post_nbr varchar2(20), pri_deptid varchar2(20), pri_effdt varchar2(20),
  sec_employee_type varchar2(30), sec_job_status varchar2(1), sec_job_title varchar2(100),
  sec_working_title varchar2(200), sec_dept_name_long varchar2(200), sec_jobcode varchar2(20),
  sec_post_nbr varchar2(20), sec_deptid varchar2(20), sec_effdt varchar2(20),
  local_addr1 varchar2(100), local_addr2 varchar2(100), local_city varchar2(60),
  local_state varchar2(10), local_postal varchar2(20), local_phone varchar2(30),
  student_college_code varchar2(10), student_college_name varchar2(100),
  student_status varchar2(10), student_status_date varchar2(20), student_suppress_flag varchar2(1),
  local_contact_name varchar2(100), local_contact_relationship varchar2(60),
  local_contact_phone varchar2(30), other_contact_name varchar2(100),
  other_contact_relationship varchar2(60), other_contact_phone varchar2(30),
  private_work_phone varchar2(30), work_phone1 varchar2(30), work_phone2 varchar2(30),
  cell_phone varchar2(30), pager varchar2(30), fax1 varchar2(30), fax2 varchar2(30),
  pri_dept_node4 varchar2(100), sec_dept_node4 varchar2(100), alumni varchar2(10),
  other_person_type varchar2(60), state varchar2(10), exchange_state varchar2(10),
  last_update date, update_user varchar2(80), update_app varchar2(10), source varchar2(30),
  description varchar2(500), campus_address varchar2(200), campus_phone varchar2(30),
  proxy varchar2(80), hide_local_address varchar2(1), hide_home_address varchar2(1),
  hide_name varchar2(1), dir_record_status varchar2(30), labeled_uri varchar2(500),
  mailrouting varchar2(1000), mailalternate varchar2(200), mailaux varchar2(1000),
  mailpublished varchar2(200), mailalias varchar2(200),
  dir_type varchar2(60), dir_primary_aff varchar2(60), dir_local_addr varchar2(1),
  dir_home_addr varchar2(500),
  employee varchar2(1), active_employee varchar2(1), staff varchar2(1), academic varchar2(1),
  emeritus varchar2(1), faculty varchar2(1), affiliate varchar2(1), retired varchar2(1),
  on_leave varchar2(1), terminated varchar2(1), student varchar2(1), active_student varchar2(1),
  pri_job_hidden varchar2(1), hide_mobile varchar2(1), spam_optout varchar2(1),
  retired_faculty varchar2(1),
  proxy_renewal_date date, hire_date date, date_of_death date, entitlements_dt date,
  entitlements_optin_dt date, mailrouting_dt date, activated_dt date, unaffiliated_dt date,
  termination_dt date,
  campus_building_name varchar2(100), campus_building_code varchar2(20),
  campus_room varchar2(30), dir_nickname varchar2(100), emn_voice varchar2(30),
  emn_text varchar2(30)
);
create index provisioning_master_emplid on provisioning_master (emplid);
-- The production copy of provisioning_master; in a single database it is the same rows.
create view provisioning_master_prod as select * from provisioning_master;

-- Workday supervisory-org members (also read through cu_wd_orgs).
create table org_members (
  refid varchar2(30), emplid varchar2(11), position varchar2(30), name varchar2(200),
  type varchar2(30), update_app varchar2(10), update_time timestamp
);
-- Organizational units (AD OUs) and when they were added.
create table ou_master (ou_code varchar2(100) primary key, ou_name varchar2(200), created date);
-- Settings stored in the IdM database.
create table idm_settings (setting_name varchar2(60) primary key, setting_value varchar2(200));
insert into idm_settings (setting_name, setting_value) values ('cmail.domain', 'cmail.campus.example');

-- Positions (jobs) of a NetID.
create table provisioning_position (
  netid varchar2(80) not null, emplid varchar2(11), position_id varchar2(30),
  primary_flag varchar2(1), effdt timestamp, start_date timestamp, end_date timestamp,
  job_code varchar2(30), job_family varchar2(100), position_title varchar2(200),
  business_title varchar2(200), org_id varchar2(30), org_name varchar2(200),
  org_code varchar2(30), job_family_group varchar2(100), job_function varchar2(100),
  job_profile varchar2(100), worker_type varchar2(30), employee_type varchar2(100),
  pay_rate_type varchar2(30), update_user varchar2(80), update_app varchar2(10),
  update_date timestamp
);
create index provisioning_position_netid on provisioning_position (netid);

-- C, D. Affiliations, entitlements, opt-ins and mail delivery options of a NetID.
create table prov_affiliations (netid varchar2(80) not null, affiliation varchar2(60) not null,
  add_date date default current_timestamp);
create table prov_affiliations_current (netid varchar2(80) not null,
  affiliation varchar2(60) not null, add_date date default current_timestamp);
create table prov_entitlements (netid varchar2(80) not null, entitlement varchar2(60) not null,
  add_date date default current_timestamp);
create table prov_entitlements_optin (netid varchar2(80) not null,
  entitlement varchar2(60) not null, add_date date default current_timestamp);
create table prov_maildelivery (netid varchar2(80) not null, mailstore varchar2(60) not null,
  add_date date default current_timestamp);
-- Entitlements each affiliation (directory type) grants.
create table affiliation_entitlements (affiliation varchar2(60) not null,
  entitlement varchar2(60) not null);
-- Entitlements granted by hand, active between effective_date and expiration_date.
create table extra_entitlements (
  netid varchar2(80) not null, entitlement varchar2(60) not null, effective_date date,
  expiration_date date, requester varchar2(80), reason varchar2(500), created_by varchar2(80),
  created_date date
);

-- Exchange contacts, AD proxy addresses, group (special) mail accounts.
create sequence contact_master_seq;
create table contact_master (
  contact_key number primary key, target_address varchar2(200), hide_from_address_lists varchar2(1),
  list varchar2(1), parent number, cn varchar2(200), display_name varchar2(200),
  description varchar2(500), manager varchar2(200), notes varchar2(500), netid varchar2(80)
);
create table proxy_addresses (netid varchar2(80) not null, address varchar2(300) not null,
  primary_flag varchar2(1));
-- Type of a NetID's primary proxy address: 'N' (netid) or 'C' (custom e-mail alias).
create table idm_proxy_address (netid varchar2(80) primary key, primary_type varchar2(1));
create table ga_master (
  ga_key number primary key, name varchar2(80) not null, display_name varchar2(200),
  sponsor varchar2(80), description varchar2(500), primary_address varchar2(200),
  special_mailbox varchar2(200), state varchar2(1), last_update date
);
create table ga_owners (ga_key number, netid varchar2(80));
create table ga_admins (ga_key number, netid varchar2(80));
create table ga_recipients (ga_key number, netid varchar2(80));
create table ga_sendas (ga_key number, netid varchar2(80));
create table ga_access (ga_key number, netid varchar2(80));
create table ga_tsps (ga_key number, netid varchar2(80));
create table ga_proxy_addresses (ga_key number, address varchar2(300));

-- Accounts a NetID holds in outside systems ("cmail"), cmail provisioning requests, Google
-- Apps e-mail state.
create table external_accounts (netid varchar2(80) not null, system_name varchar2(30) not null,
  created date);
create table cmail_prov (netid varchar2(80) not null, emplid varchar2(11), first_name varchar2(60),
  last_name varchar2(60), requester varchar2(80), created date);
create table google_apps_email_state (netid varchar2(80) primary key, emplid varchar2(11),
  state varchar2(1), updated date);

-- NetID administration history, activation log, last KDC password change.
create table netidadm_history (
  netid varchar2(80), emplid varchar2(11), effdt date, action_code varchar2(2),
  prov_type varchar2(60), term varchar2(10), acad_career varchar2(10), acad_prog varchar2(10),
  acad_plan varchar2(20), email_address varchar2(200), email_sent varchar2(1),
  postal_sent varchar2(1), addr1 varchar2(100), addr2 varchar2(100), city varchar2(60),
  state varchar2(10), postal varchar2(20), country varchar2(60), prov_for_tm varchar2(1),
  prov_for_email_ac varchar2(1), adtx varchar2(30), requester varchar2(80)
);
create index netidadm_history_netid on netidadm_history (netid);
create table netid_activation_log (netid varchar2(80) not null, effdt date not null,
  sec_questions_set varchar2(1), activation_method varchar2(10));
create table alias_pw_change (netid varchar2(80) primary key, pw_change_date date);

-- NetID activation through a Shibboleth identity provider (vendor) or an applicant id.
-- A netid is eligible while no netid_activation_log row is dated on or after its "created".
-- The identity providers (also read by ShibNetidActivationIdpDB); state 'A' = active.
create table shib_netid_activ_vendor (id varchar2(30) primary key, entity_id varchar2(300),
  activateurl varchar2(500), state varchar2(1));
create table shib_netid_activ (netid varchar2(80) not null, emplid varchar2(11),
  external_shib_id varchar2(100) not null, vendor_id varchar2(30) not null,
  admit_term varchar2(4), created date);
create table shib_netid_activ_authns (netid varchar2(80) not null,
  external_shib_id varchar2(100), vendor_id varchar2(30), created date);
create table applid_netid_activ (netid varchar2(80) not null, emplid varchar2(11),
  applid varchar2(30) not null, admit_term varchar2(4), created date);
create table applid_netid_activ_authns (netid varchar2(80) not null, applid varchar2(30),
  created date);

-- Applicant ids: map to emplid/netid, provisioning and activation history.
create sequence applid_map_seq;
create table applid_map (seq_num number primary key, create_ts date, appid varchar2(30),
  emplid varchar2(11), netid varchar2(80), appid_only varchar2(1), update_ts date);
create table applidadm_history (applid varchar2(30), emplid varchar2(11), email varchar2(200),
  admin_netid varchar2(80), created date);
create table applid_activation_history (applid varchar2(30), activated date);

-- Terms provisioned for, and the PeopleSoft data the IdM schema sees (ps_* copies/synonyms).
create table emplid_provisioned_for_term (emplid varchar2(11), term varchar2(4),
  netid varchar2(80), created date);
create table ps_term_tbl (institution varchar2(5), acad_career varchar2(4), strm varchar2(4),
  descr varchar2(30), term_begin_dt date, term_end_dt date);
create table ps_acad_prog (emplid varchar2(11), acad_career varchar2(4), acad_prog varchar2(5),
  acad_plan varchar2(10), prog_status varchar2(4), admit_term varchar2(4), req_term varchar2(4),
  effdt date);
create table ps_adm_appl_data (emplid varchar2(11), acad_career varchar2(4),
  adm_appl_nbr varchar2(8), admit_type varchar2(3), admit_term varchar2(4));
create table ps_acad_degr (emplid varchar2(11), degree varchar2(8), degr_confer_dt date);
create table ps_external_system (emplid varchar2(11), external_system varchar2(30),
  external_system_id varchar2(100), effdt date);
create table ps_email_addresses (emplid varchar2(11), e_addr_type varchar2(4),
  email_addr varchar2(200));
create table students_curr_ps (emplid varchar2(11));
create table alumni_ps (emplid varchar2(11));

-- Postal queue (prov_as STUDENT/EMPLOYEE/SPONSORED_NETID; processed Y/N) and postal history.
create table ns_postal_q (netid varchar2(80) not null, term varchar2(4), created date,
  processed varchar2(1), processed_time date, admin_netid varchar2(80), prov_as varchar2(20),
  which_letter varchar2(60), postal_history_type varchar2(2));
create table ns_postal_history (netid varchar2(80) not null, created date, type varchar2(2),
  term varchar2(4), address1 varchar2(100), address2 varchar2(100), address3 varchar2(100),
  address4 varchar2(100), city varchar2(60), state varchar2(10), postal varchar2(20),
  country varchar2(60), admin_netid varchar2(80), prov_as varchar2(20), which_letter varchar2(60));
create table ns_postal_fallback_history (netid varchar2(80) not null, term varchar2(4),
  created date);

-- E-mails sent about NetID activation.
create table ns_email_history (netid varchar2(80) not null, email varchar2(200), type varchar2(2),
  term varchar2(4), admin_netid varchar2(80), prov_as varchar2(20), created date);

-- Sponsored-NetID application forms; provisioned is set when the NetID has been made.
create table sponsored_netid_form (form_id number primary key, netid varchar2(80),
  emplid varchar2(11), first_name varchar2(60), middle_name varchar2(60), last_name varchar2(60),
  suffix varchar2(15), sponsor_netid varchar2(80), renewal_date date,
  activation_method varchar2(60), ac_email varchar2(200), ac_phone varchar2(30),
  ac_address1 varchar2(100), ac_address2 varchar2(100), ac_address3 varchar2(100),
  ac_address4 varchar2(100), ac_city varchar2(60), ac_state varchar2(10),
  ac_postal varchar2(20), ac_country varchar2(60), created date, provisioned date);

-- Primary (legal) name overrides, visible from effective_dt until expiration_dt.
create table pri_name_override (netid varchar2(80) not null, emplid varchar2(11),
  prefix varchar2(15), first_name varchar2(60), middle_name varchar2(60),
  last_name varchar2(60), suffix varchar2(15), full_name varchar2(200), legal_flag varchar2(1),
  approver varchar2(80), reason varchar2(200), effective_dt timestamp, expiration_dt timestamp,
  requester varchar2(80), expired_by varchar2(80), created date);

-- Job control: one row per application code; run_time as "yyyy/MM/dd HH:mm:ss".
create table job_control (app varchar2(2) primary key, job_control varchar2(100),
  message varchar2(4000), run_time varchar2(19));
-- last runs of the Workday jobs: GetWDChanges (WC), ProcessWDOrgs (WO)
insert into job_control (app, run_time) values ('WC', '2025/03/01 00:00:00');
insert into job_control (app, run_time) values ('WO', '2025/03/01 00:00:00');
-- last runs of ProcessADUpdates (AU, AD time), ProcessGroupAccounts (GA), SyncWorkdayNetidsFromNetidadmHistory (WS),
-- ProcessDirectoryChanges (DU, directory time)
insert into job_control (app, job_control) values ('DU', '20250301000000Z');
insert into job_control (app, job_control) values ('AU', '20250301000000.0Z');
insert into job_control (app, job_control) values ('GA', '20250301 00:00:00');
insert into job_control (app, run_time) values ('WS', '2025/03/01 00:00:00');
-- last run of ProcessChanges (CH)
insert into job_control (app, run_time) values ('CH', '2025/03/01 00:00:00');


-- ==== tables the other DAOs and the cu_* packages use ====
-- NetID registry (AliasDB, package cu_alias); state 'A' = enabled, 'D' = disabled.
create table alias (
  netid varchar2(80) primary key, emplid varchar2(11), state varchar2(1), owner varchar2(80),
  last_mit_login timestamp, first_name varchar2(60), middle_name varchar2(60),
  last_name varchar2(60), suffix_name varchar2(15), notes varchar2(500), dept varchar2(100),
  acad_career varchar2(10), acad_prog varchar2(10), sponsor varchar2(80), add_id varchar2(80),
  add_date date, update_id varchar2(80), update_date date
);
create index alias_emplid on alias (emplid);

-- Activation codes (encrypted) and failed tries (ActivationCodeDB).
create table activation_code (
  netid varchar2(80) not null, ac varchar2(200) not null, created timestamp, expires timestamp,
  primary key (netid, ac)
);
create table activation_retry (netid varchar2(80) primary key, ac_retries number(5) default 0,
  ac_last_retry timestamp);

-- Text-message activation (TextMessageDB).
create table text_message (
  uuid varchar2(64) primary key, netid varchar2(80) not null, last_visit timestamp,
  sms_sent_num number(5) default 0, created timestamp, phone_type varchar2(10)
);
create table text_message_history (netid varchar2(80), sent timestamp, type varchar2(30),
  phone_type varchar2(10), phone_num varchar2(30), admin_netid varchar2(80));

-- Security questions and the (encrypted) answers (SecurityQuestionsDB).
create table netid_challenge (id number(5) primary key, description varchar2(200),
  active varchar2(1));
insert into netid_challenge (id, description, active) values (1, 'What was the name of your first pet?', 'Y');
insert into netid_challenge (id, description, active) values (2, 'In what city were you born?', 'Y');
insert into netid_challenge (id, description, active) values (3, 'What was the name of your first school?', 'Y');
insert into netid_challenge (id, description, active) values (4, 'What is your favorite book?', 'Y');
insert into netid_challenge (id, description, active) values (5, 'What was the make of your first car?', 'Y');
create table netid_response (netid varchar2(80) not null, challenge_id number(5) not null,
  response varchar2(500), date_entered date);

-- Pending "activate your NetID" mails (EmailActivationDb).
create table email_netid_activ (
  netid varchar2(80) not null, provisioning_date timestamp, job_start_date timestamp,
  affiliation varchar2(60), status varchar2(10), last_modified timestamp,
  netid_ac_emails_attempted number(5) default 0, netid_disa_emails_attempted number(5) default 0
);

-- Job codes handled specially (SpecialCaseJobTableLoader wants at least two rows).
create table prov_jobcode_special_cases (jobcode varchar2(20) primary key,
  hide_in_directory varchar2(1), idm_ignores varchar2(1),
  dont_send_hire_notifications varchar2(1), treat_as_affil varchar2(60));
insert into prov_jobcode_special_cases values ('STUDEMP', 'N', 'Y', 'Y', null);
insert into prov_jobcode_special_cases values ('VOLUNTR', 'Y', 'N', 'Y', 'affiliate');

-- Snapshots of a person's data of record (PersonInfoStorer).
create table prov_person_info_storage (netid varchar2(80) not null, data_source varchar2(1),
  last_update timestamp, update_app varchar2(10), data_type varchar2(30), path varchar2(500),
  value varchar2(4000), row_order number(10));

-- Role changes (RoleChangeLoader), as the triggers on provisioning_position/_master keep them.
create table provisioning_position_changes (netid varchar2(80), emplid varchar2(11),
  action_date timestamp, action varchar2(1), position varchar2(30),
  old_supervisory_org_refid varchar2(30), supervisory_org_refid varchar2(30));
create table provisioning_master_changes (netid varchar2(80), emplid varchar2(11),
  action_date timestamp, old_dir_type varchar2(60), dir_type varchar2(60),
  old_pri_dept_node4 varchar2(100), pri_dept_node4 varchar2(100));

-- Workday supervisory orgs, their owners and org roles (OrgDB, cu_wd_orgs, cu_wd_orgs_update).
create table org_master (
  refid varchar2(30) primary key, manager_emplid varchar2(11), manager_position varchar2(30),
  name varchar2(200), description varchar2(500), subtype varchar2(60), state varchar2(10),
  unit_code varchar2(100), level_from_top number(5), superior_refid varchar2(30),
  refgroup_id varchar2(100), organization_code varchar2(30), init_org_code varchar2(30),
  update_app varchar2(10), update_time date, created date
);
create table org_owners (refid varchar2(30) not null, emplid varchar2(11) not null,
  name varchar2(200), update_app varchar2(10), update_time timestamp);
create table org_roles (emplid varchar2(11), netid varchar2(80), refid varchar2(30)
  references org_master (refid), role varchar2(60), update_app varchar2(10), update_time date);
create table org_roles_to_group (role varchar2(60), group_name varchar2(200), refid varchar2(30),
  ignore_org varchar2(1));
-- the Workday org role HarvestWorkdayRolesForUseAsGroups harvests here
insert into org_roles_to_group values ('Hire Initiator', 'wd-hire-initiators', null, 'Y');

-- Person types (affiliations) and what they permit (PersonTypesDB, cu_provisioning_types).
create table provisioning_types (
  type varchar2(60) primary key, primary_affiliation varchar2(60), priority number(5),
  exchange_state varchar2(10), cmail varchar2(1) not null, cname varchar2(1) not null,
  sponsored varchar2(1) not null, ac_lifetime_hours number(5), staff varchar2(1) not null,
  student varchar2(1) not null
);
-- Entitlements and eduPerson affiliations go by primary affiliation, so the types sharing one
-- share its exchange_state (MB mailbox: exchange and mailforwarding; ME: mailforwarding; NO).
-- staff: the employee types, retirees and emeriti included (PersonInfo.isNonRetireeEmployee).
insert into provisioning_types values ('staff', 'staff', 10, 'MB', 'N', 'Y', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('faculty', 'faculty', 5, 'MB', 'N', 'Y', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('academic', 'faculty', 15, 'MB', 'N', 'Y', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('temporary', 'staff', 30, 'MB', 'N', 'Y', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('student', 'student', 20, 'MB', 'Y', 'N', 'N', 2160, 'N', 'Y');
insert into provisioning_types values ('emeritus', 'emeritus', 40, 'MB', 'N', 'Y', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('retired faculty', 'retiree', 45, 'NO', 'Y', 'N', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('retiree', 'retiree', 50, 'NO', 'Y', 'N', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('exception', 'exception', 60, 'NO', 'Y', 'N', 'Y', 720, 'N', 'N');
insert into provisioning_types values ('exception - w/sponsor', 'exception', 61, 'NO', 'Y', 'N', 'Y', 720, 'N', 'N');
insert into provisioning_types values ('associate', 'associate', 65, 'NO', 'Y', 'N', 'N', 720, 'N', 'N');
insert into provisioning_types values ('affiliate', 'affiliate', 70, 'MB', 'N', 'N', 'Y', 720, 'N', 'N');
insert into provisioning_types values ('affiliate - BTI', 'affiliate', 71, 'MB', 'N', 'N', 'Y', 720, 'N', 'N');
insert into provisioning_types values ('affiliate - Cornell Alumni Magazine', 'affiliate', 72, 'MB', 'N', 'N', 'Y', 720, 'N', 'N');
insert into provisioning_types values ('alumni', 'alumni', 80, 'ME', 'N', 'N', 'N', 720, 'N', 'N');
insert into provisioning_types values ('applicant', 'applicant', 90, 'NO', 'N', 'N', 'N', 2160, 'N', 'N');
-- The AD permits (legacy groups) a type puts its holders in (ActiveDirectory, Deprovision).
create table provisioning_type_permits (type varchar2(60) not null, permitted_type varchar2(60) not null);
insert into provisioning_type_permits values ('staff', 'cu.employee');
insert into provisioning_type_permits values ('faculty', 'cu.employee');
insert into provisioning_type_permits values ('academic', 'cu.employee');
insert into provisioning_type_permits values ('temporary', 'cu.employee');
insert into provisioning_type_permits values ('student', 'cu.student');
insert into provisioning_type_permits values ('exception', 'cu.sponsored');
insert into provisioning_type_permits values ('exception - w/sponsor', 'cu.sponsored');
insert into provisioning_type_permits values ('affiliate - BTI', 'cu.affiliate.bti');
insert into provisioning_type_permits values ('alumni', 'cu.alumni');
create table provisioning_type_usedby (user_type varchar2(60) not null, type varchar2(60) not null);
insert into provisioning_type_usedby values ('staff', 'staff');
insert into provisioning_type_usedby values ('staff', 'faculty');
insert into provisioning_type_usedby values ('staff', 'academic');
insert into provisioning_type_usedby values ('staff', 'temporary');
insert into provisioning_type_usedby values ('student', 'student');
create table edupersonaffiliations (cornelleduprimary varchar2(60) not null,
  affiliation varchar2(60) not null, "PRIMARY" varchar2(1));
insert into edupersonaffiliations values ('staff', 'staff', 'Y');
insert into edupersonaffiliations values ('staff', 'employee', 'N');
insert into edupersonaffiliations values ('staff', 'member', 'N');
insert into edupersonaffiliations values ('faculty', 'faculty', 'Y');
insert into edupersonaffiliations values ('faculty', 'employee', 'N');
insert into edupersonaffiliations values ('faculty', 'member', 'N');
insert into edupersonaffiliations values ('student', 'student', 'Y');
insert into edupersonaffiliations values ('alumni', 'alum', 'Y');
insert into edupersonaffiliations values ('affiliate', 'affiliate', 'Y');
insert into edupersonaffiliations values ('retiree', 'affiliate', 'Y');
insert into edupersonaffiliations values ('emeritus', 'faculty', 'Y');
insert into edupersonaffiliations values ('applicant', 'affiliate', 'Y');
insert into edupersonaffiliations values ('exception', 'affiliate', 'Y');
insert into edupersonaffiliations values ('associate', 'affiliate', 'Y');
-- What each primary affiliation entitles to, after its types' exchange_state.
insert into affiliation_entitlements values ('faculty', 'exchange');
insert into affiliation_entitlements values ('faculty', 'mailforwarding');
insert into affiliation_entitlements values ('staff', 'exchange');
insert into affiliation_entitlements values ('staff', 'mailforwarding');
insert into affiliation_entitlements values ('student', 'exchange');
insert into affiliation_entitlements values ('student', 'mailforwarding');
insert into affiliation_entitlements values ('emeritus', 'exchange');
insert into affiliation_entitlements values ('emeritus', 'mailforwarding');
insert into affiliation_entitlements values ('affiliate', 'exchange');
insert into affiliation_entitlements values ('affiliate', 'mailforwarding');
insert into affiliation_entitlements values ('alumni', 'mailforwarding');

-- Change queue of people to resynchronize (ChangesDB, cu_provisioning_changes); processed_date
-- null = still to do.
create sequence provisioning_changes_seq;
create table provisioning_changes (
  change_key number(19) primary key, emplid varchar2(11), netid varchar2(80), effdt date,
  business_process_type varchar2(100), workday_event_wid varchar2(64), bp_reason varchar2(200),
  bp_reason_category varchar2(200), date_completed date, source varchar2(10),
  create_app varchar2(10), create_date date, provisioning_action varchar2(10),
  processed_date date, processed_app varchar2(10)
);
-- Workday business-process types; changes of a type IdM does not use are not queued.
create table wd_business_process_types (business_process_type varchar2(100) primary key,
  idmgmt_uses varchar2(1), effdt date);
insert into wd_business_process_types values ('Hire', 'Y', sysdate);
insert into wd_business_process_types values ('Terminate Employee', 'Y', sysdate);
insert into wd_business_process_types values ('Change Job', 'Y', sysdate);
insert into wd_business_process_types values ('Contact Information Event', 'Y', sysdate);
insert into wd_business_process_types values ('Change Preferred Name', 'Y', sysdate);
insert into wd_business_process_types values ('Change Legal Name', 'Y', sysdate);
insert into wd_business_process_types values ('IdM EmplID Change', 'Y', sysdate);
insert into wd_business_process_types values ('IdM Orgs Resync', 'Y', sysdate);
insert into wd_business_process_types values ('Request Compensation Change', 'N', sysdate);

-- Reference-group memberships (RefgroupDB, cu_provisioning_refgroup); written = 'NO' until
-- the membership has been written to the directory.
create table prov_refgroups (netid varchar2(80) not null, emplid varchar2(11),
  refgroup_id varchar2(100) not null, displayname varchar2(200), description varchar2(500),
  written varchar2(3), update_date date, primary key (netid, refgroup_id));

-- IT service-group data per person (ServiceGroupDB, cu_servicegroups).
create table servicegroup_members (
  netid varchar2(80) primary key, ou_code varchar2(100), ou_name varchar2(200),
  service_group varchar2(100), first_name varchar2(60), middle_name varchar2(60),
  last_name varchar2(60), dir_type varchar2(60), working_title varchar2(200),
  nickname varchar2(60), campus_phone varchar2(30), mail_published varchar2(200),
  cell_phone varchar2(30), fax varchar2(30), pager varchar2(30), building_room varchar2(60),
  building_name varchar2(100), primary_email varchar2(200), hr_org_code varchar2(30),
  hr_org_name varchar2(200), manager_netid varchar2(80), last_update date
);
create view managers_by_netid as select netid, manager_netid from servicegroup_members;

-- Deprovisioning lists (DeprovisioningDB, cu_deprovisioning), one row per candidate and list:
-- list_type E employee, S student, X exception, A affiliate; status P preliminary, F final;
-- a row is open until processed_dt is set; renewal_dt is the sponsor's renewal date, yyyymmdd.
create table deprov_cleanup (
  list_type varchar2(1) not null, netid varchar2(80) not null, emplid varchar2(11),
  name varchar2(200), first_name varchar2(60), middle_name varchar2(60), last_name varchar2(60),
  type varchar2(60), primary_aff varchar2(60), primary_dept varchar2(100),
  former_dept varchar2(100), mail_routing varchar2(1000), sponsor varchar2(80),
  renewal_dt varchar2(8), query_date varchar2(30), cleanup_date varchar2(30),
  stustatus varchar2(10), stustatusdt varchar2(20), college varchar2(100), dir_status varchar2(30),
  out_group varchar2(200), alumni varchar2(1) default 'N', student varchar2(1) default 'N',
  employee varchar2(1) default 'N', retiree varchar2(1) default 'N',
  emeritus varchar2(1) default 'N', retired_faculty varchar2(1) default 'N', new_role varchar2(60),
  hire_date date, termination_date date, date_of_death date, status varchar2(1) default 'P',
  excluded varchar2(1) default 'N', webapp_mailed varchar2(1) default 'N',
  historical varchar2(1) default 'N', processed_dt date, created date
);
create index deprov_cleanup_netid on deprov_cleanup (netid);
-- Affiliations an employee candidate is to lose.
create table deprov_affils_to_remove (netid varchar2(80) not null, affiliation varchar2(60) not null,
  excluded varchar2(1) default 'N');
