-- People for DiffTwoPeoplesofts (see README), run on both of its PeopleSoft databases
-- (peoplesoft-att_pstst, peoplesoft-cssnap): 1000001, the job's test person (NetID tst123), an
-- applicant; 1000005, a student; 1000002, an employee.
insert into ps_netidadm_person (emplid, last_name, first_name, applicant_flag, appl_code, email_addr)
  values ('1000001', 'Tester', 'Ann', 'Y', 'APPL', 'ann.tester@home.example');
insert into ps_netidadm_person (emplid, last_name, first_name, active_student_flag, acad_career, acad_prog)
  values ('1000005', 'Ross', 'Ann', 'Y', 'UGRD', 'ENGR');
insert into ps_netidadm_person (emplid, last_name, first_name) values ('1000002', 'Faculty', 'Bob');
insert into ps_external_system values ('1000001', 'NETID', date '2024-07-01', 'tst123');
insert into ps_external_system values ('1000005', 'NETID', date '2021-08-01', 'ar2');
insert into ps_external_system values ('1000002', 'NETID', date '2001-08-16', 'bf202');
