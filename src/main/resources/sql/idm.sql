-- IdM database (schema NETIDMGR): the tables, views and sequences the project's SQL uses.
-- Plain DDL that Oracle and H2 in Oracle mode both run.

-- ==== tables IdMgtDB uses, areas A-G ====

-- ==== tables IdMgtDB uses, areas H-O ====
-- H. NetID activation through a Shibboleth identity provider (vendor) or an applicant id.
-- A netid is eligible while no netid_activation_log row is dated on or after its "created".
create table shib_netid_activ_vendor (id varchar2(30) primary key, entity_ID varchar2(300),
  activateURL varchar2(300), state varchar2(1));
insert into shib_netid_activ_vendor (id, entity_ID, activateURL, state)
  values ('COLLEGENET', 'https://idp.collegenet.example/shibboleth', '/collegenet', 'A');
create table shib_netid_activ (netid varchar2(80) not null, emplid varchar2(11),
  external_shib_id varchar2(100) not null, vendor_id varchar2(30) not null,
  admit_term varchar2(4), created date);
create table shib_netid_activ_authns (netid varchar2(80) not null,
  external_shib_id varchar2(100), vendor_id varchar2(30), created date);
create table applid_netid_activ (netid varchar2(80) not null, emplid varchar2(11),
  applid varchar2(30) not null, admit_term varchar2(4), created date);
create table applid_netid_activ_authns (netid varchar2(80) not null, applid varchar2(30),
  created date);

-- I. Applicant ids: map to emplid/netid, provisioning and activation history.
create sequence applid_map_seq;
create table applid_map (seq_num number primary key, create_ts date, appid varchar2(30),
  emplid varchar2(11), netid varchar2(80), appid_only varchar2(1), update_ts date);
create table applidadm_history (applid varchar2(30), emplid varchar2(11), email varchar2(200),
  admin_netid varchar2(80), created date);
create table applid_activation_history (applid varchar2(30), activated date);

-- J. Terms provisioned for, and the PeopleSoft data the IdM schema sees (ps_* copies/synonyms).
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

-- K. Postal queue (prov_as STUDENT/EMPLOYEE/SPONSORED_NETID; processed Y/N) and postal history.
create table ns_postal_q (netid varchar2(80) not null, term varchar2(4), created date,
  processed varchar2(1), processed_time date, admin_netid varchar2(80), prov_as varchar2(20),
  which_letter varchar2(60), postal_history_type varchar2(2));
create table ns_postal_history (netid varchar2(80) not null, created date, type varchar2(2),
  term varchar2(4), address1 varchar2(100), address2 varchar2(100), address3 varchar2(100),
  address4 varchar2(100), city varchar2(60), state varchar2(10), postal varchar2(20),
  country varchar2(60), admin_netid varchar2(80), prov_as varchar2(20), which_letter varchar2(60));
create table ns_postal_fallback_history (netid varchar2(80) not null, term varchar2(4),
  created date);

-- L. E-mails sent about NetID activation.
create table ns_email_history (netid varchar2(80) not null, email varchar2(200), type varchar2(2),
  term varchar2(4), admin_netid varchar2(80), prov_as varchar2(20), created date);

-- M. Sponsored-NetID application forms; provisioned is set when the NetID has been made.
create table sponsored_netid_form (form_id number primary key, netid varchar2(80),
  emplid varchar2(11), first_name varchar2(60), middle_name varchar2(60), last_name varchar2(60),
  suffix varchar2(15), sponsor_netid varchar2(80), renewal_date date,
  activation_method varchar2(60), ac_email varchar2(200), ac_phone varchar2(30),
  ac_address1 varchar2(100), ac_address2 varchar2(100), ac_address3 varchar2(100),
  ac_address4 varchar2(100), ac_city varchar2(60), ac_state varchar2(10),
  ac_postal varchar2(20), ac_country varchar2(60), created date, provisioned date);

-- N. Primary (legal) name overrides, visible from effective_dt until expiration_dt.
create table pri_name_override (netid varchar2(80) not null, emplid varchar2(11),
  prefix varchar2(15), first_name varchar2(60), middle_name varchar2(60),
  last_name varchar2(60), suffix varchar2(15), full_name varchar2(200), legal_flag varchar2(1),
  approver varchar2(80), reason varchar2(200), effective_dt timestamp, expiration_dt timestamp,
  requester varchar2(80), expired_by varchar2(80), created date);

-- O. Job control: one row per application code; run_time as "yyyy/MM/dd HH:mm:ss".
create table job_control (app varchar2(2) primary key, job_control varchar2(100),
  message varchar2(4000), run_time varchar2(19));


-- ==== tables the other DAOs and the cu_* packages use ====
