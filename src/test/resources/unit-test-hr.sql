-- Records the first commit's HrTest expects, loaded by suite.FirstCommitTestsSuiteTest into
-- jdbc:standin:mem:hr-unittests after sql/hr.sql.
insert into new_hires_txtmsg (id, preferred_email, uuid, first_name, last_name, status, created)
  values (1, 'newhire@mail.example', '6b1f3c1e-0c5e-4b8e-9f42-1d2a3b4c5d6e', 'Nia', 'Hale', 'NEW', timestamp '2016-05-02 09:00:00');
