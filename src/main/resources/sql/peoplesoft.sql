-- PeopleSoft database: the tables the project's SQL reads and those behind the packages
-- cu_person_netidadm_6 and cu_netidadm_psemail. Plain DDL that Oracle and H2 in Oracle mode run.
-- As in PeopleSoft, empty character fields hold ' '.

-- One row per person as the NetID administration lookups see them.
create table ps_netidadm_person (
  emplid varchar2(11) primary key, name_type varchar2(3) default 'PRI',
  last_name varchar2(30), first_name varchar2(30), middle_name varchar2(30), name_suffix varchar2(15),
  national_id varchar2(20), national_id_country varchar2(3), ext_sys_key varchar2(20),
  sid varchar2(20), srrs_id varchar2(20), campus_id varchar2(20), sex varchar2(1),
  lastupddttm timestamp, alumni_flag varchar2(1), alumni_type varchar2(10),
  pref_last_name varchar2(30), pref_first_name varchar2(30), pref_middle_name varchar2(30),
  pref_name_suffix varchar2(15), duplicate_emplid varchar2(11), applicant_flag varchar2(1),
  admitted_flag varchar2(1), active_student_flag varchar2(1), admit_term varchar2(4),
  admit_term_descr varchar2(30), acad_career varchar2(4), acad_prog varchar2(5),
  acad_plan varchar2(10), address1 varchar2(55), address2 varchar2(55), address3 varchar2(55),
  address4 varchar2(55), city varchar2(30), state varchar2(6), postal varchar2(12),
  country varchar2(3), address_type varchar2(4), phone varchar2(24), associate_flag varchar2(1),
  email_addr varchar2(70), birthdate date, appl_code varchar2(4)
);
-- External-system ids: 'NETID' = the NetID, 'AD' = the admissions applicant id.
create table ps_external_system (emplid varchar2(11) not null, external_system varchar2(10) not null,
  effdt date not null, external_system_id varchar2(20) default ' ' not null);
create table ps_email_addresses (emplid varchar2(11) not null, e_addr_type varchar2(4) not null,
  email_addr varchar2(70), pref_email_flag varchar2(1) default 'N');
create table ps_addresses (emplid varchar2(11) not null, address_type varchar2(4) not null,
  effdt date, address1 varchar2(55), address2 varchar2(55), address3 varchar2(55),
  address4 varchar2(55), city varchar2(30), state varchar2(6), postal varchar2(12),
  country varchar2(3));
create table ps_personal_phone (emplid varchar2(11) not null, phone_type varchar2(4) not null,
  country_code varchar2(3) default ' ' not null, phone varchar2(24) default ' ' not null,
  extension varchar2(6) default ' ' not null, pref_phone_flag varchar2(1) default 'N');
create table ps_person (emplid varchar2(11) primary key, birthdate date, dt_of_death date);
create table ps_term_tbl (institution varchar2(5), acad_career varchar2(4), strm varchar2(4),
  descr varchar2(30), term_begin_dt date, term_end_dt date);
create table ps_adm_appl_prog (emplid varchar2(11), acad_career varchar2(4),
  stdnt_car_nbr number(3), adm_appl_nbr varchar2(8), appl_prog_nbr number(3), effdt date,
  effseq number(3), institution varchar2(5), acad_prog varchar2(5), prog_status varchar2(4),
  admit_term varchar2(4));
create table ps_empl_photo (emplid varchar2(11) primary key, employee_photo blob);
