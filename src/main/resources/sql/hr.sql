-- HR new-hire database: the tables HrDB reads and writes.
create table new_hires (
  id number(10), first_name varchar2(60), last_name varchar2(60), taleo_user_name varchar2(80),
  candidate_id number(10), preferred_email varchar2(200), eff_dt date, netid varchar2(80),
  status varchar2(20), netid_updated timestamp, netid_activated timestamp
);
create table new_hires_txtmsg (
  id number(10), preferred_email varchar2(200), uuid varchar2(64), netid varchar2(80),
  netid_updated timestamp, status varchar2(20), email_sent timestamp, first_name varchar2(60),
  last_name varchar2(60), created timestamp
);
