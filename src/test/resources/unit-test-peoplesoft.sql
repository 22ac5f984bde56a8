-- Records the first commit's PeopleSoftTest expects, loaded by suite.FirstCommitTestsSuiteTest into
-- jdbc:standin:mem:peoplesoft-unittests after sql/peoplesoft.sql.
insert into ps_netidadm_person (emplid, last_name, first_name, national_id, applicant_flag, appl_code, email_addr, lastupddttm)
  values ('9000001', 'Tester', 'Terry', '123456789', 'Y', 'UG', 'terry@example.com', timestamp '2016-01-04 10:00:00');
insert into ps_netidadm_person (emplid, last_name, first_name, lastupddttm) values ('9000103', 'Tester', 'Toby', timestamp '2016-01-04 10:00:00');
insert into ps_netidadm_person (emplid, last_name, first_name, lastupddttm) values ('9000104', 'Tester', 'Tina', timestamp '2016-01-04 10:00:00');
insert into ps_netidadm_person (emplid, last_name, first_name, lastupddttm) values ('4377216', 'Lane', 'Lou', timestamp '2016-01-04 10:00:00');
insert into ps_netidadm_person (emplid, last_name, first_name, appl_code, lastupddttm) values ('1026737', 'Brown', 'Alex', 'GR', timestamp '2016-01-04 10:00:00');
insert into ps_netidadm_person (emplid, last_name, first_name, lastupddttm) values ('1089596', 'Ng', 'Kim', timestamp '2016-01-04 10:00:00');
insert into ps_external_system values ('9000001', 'NETID', date '2015-01-05', 'tst101');
insert into ps_external_system values ('9000001', 'AD', date '2014-11-01', 'app13-tst101');
insert into ps_external_system values ('9000103', 'NETID', date '2015-01-05', 'tst103');
insert into ps_external_system values ('9000104', 'NETID', date '2015-01-05', 'tst104');
insert into ps_external_system values ('1026737', 'NETID', date '2010-08-01', 'abc12');
insert into ps_email_addresses values ('1026737', 'CUAS', 'abc12@cornell.example', 'N');
insert into ps_email_addresses values ('1089596', 'HOME', 'kim@example.com', 'Y');
