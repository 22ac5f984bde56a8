-- Records the first commit's own tests (src/main/java/unit/test) expect in the IdM database,
-- loaded by suite.FirstCommitTestsSuiteTest into jdbc:standin:mem:idm-unittests after sql/idm.sql.

-- Job codes with special handling (JobTest, PersonInfoTest, ProvisioningMasterMappingTest,
-- WorkdayWithMocksTest): hidden in directory, hidden in ProvMaster, no new-hire notice, type.
insert into prov_jobcode_special_cases values ('10103', 'Y', 'N', 'Y', 'academic');
insert into prov_jobcode_special_cases values ('10239', 'Y', 'Y', 'Y', null);
insert into prov_jobcode_special_cases values ('11083', 'Y', 'N', 'Y', 'affiliate');
insert into prov_jobcode_special_cases values ('11159', 'Y', 'N', 'Y', 'staff');
insert into prov_jobcode_special_cases values ('11580', 'Y', 'Y', 'Y', null);
insert into prov_jobcode_special_cases values ('11581', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11082', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11125', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11209', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11380', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('10829', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11119', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11208', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11560', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11248', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11381', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11588', 'N', 'N', 'Y', null);

-- People (IdMgtDbAutomatedTests, IdMgtDBTest, ProvisioningMasterTest, ProvMasterAttributeWriterTest)
insert into provisioning_master (netid, emplid, employee, staff, state) values ('tst101', '9000001', 'Y', 'Y', 'A');
insert into provisioning_master (netid, emplid, state) values ('tst202', '9000202', 'A');
insert into provisioning_master (netid, emplid, state) values ('tst303', '9000303', 'A');
insert into provisioning_master (netid, emplid, state) values ('tst404', '9000404', 'A');
insert into provisioning_master (netid, emplid, state) values ('tst505', '9000505', 'A');
insert into provisioning_master (netid, emplid, state) values ('usra1', '1004815', 'A');
insert into provisioning_master (netid, emplid, state) values ('usrb1', '1008609', 'A');
insert into provisioning_master (netid, emplid, state) values ('usre59', '1008659', 'A');
insert into prov_affiliations (netid, affiliation) values ('tst101', 'staff');
insert into provisioning_position (netid, emplid, position_id, primary_flag, effdt, start_date, job_code,
  position_title, job_family_group, employee_type) values ('tst101', '9000001', '00140935', 'Y',
  date '2015-01-05', date '2015-01-05', '11492', 'Systems Administrator', 'Staff', 'Regular');
insert into netidadm_history (netid, emplid, effdt, action_code) values ('tst101', '9000001', date '2015-01-05', 'C');
insert into netid_activation_log (netid, effdt, activation_method) values ('tst101', date '2015-01-06', 'AC');
insert into alias_pw_change (netid, pw_change_date) values ('tst101', date '2015-01-06');
-- tst202 and tst404 use their custom e-mail alias (COEA) as primary proxy address
insert into idm_proxy_address values ('tst202', 'C');
insert into idm_proxy_address values ('tst404', 'C');
insert into ps_term_tbl (institution, acad_career, strm, descr, term_begin_dt, term_end_dt)
  values ('NORTH', 'UG', '2999', 'Current term', sysdate - 30, sysdate + 90);
insert into pri_name_override (netid, first_name, last_name, full_name, legal_flag, effective_dt)
  values ('usrc58', 'Pat', 'Sample', 'Pat Sample', 'Y', sysdate - 30);
insert into sponsored_netid_form (form_id, netid, first_name, last_name, sponsor_netid, created)
  values (146056, 'usrp773', 'Sam', 'Sponsored', 'tst101', sysdate - 10);

-- NetID activation by applicant id and by Shibboleth identity provider (IdmDbApplidNetidAcTest,
-- IdmDbShibNetidAcTest, MessagesTest's "/collegenet")
insert into applid_netid_activ (netid, emplid, applid, admit_term, created) values ('abc12', '1026737', 'app14-abc12', '2999', sysdate - 1);
insert into shib_netid_activ_vendor values ('COLLEGENET', 'https://idp.collegenet.example/shibboleth', '/collegenet', 'A');
insert into ps_external_system values ('3302114', 'COLLEGENET', '50249775', date '2014-01-01');
insert into ps_external_system values ('3473600', 'COLLEGENET', '51441011', date '2014-01-01');
insert into ps_external_system values ('3679279', 'COLLEGENET', '50621509', date '2014-01-01');
insert into ps_external_system values ('3679280', 'COLLEGENET', '52478183', date '2014-01-01');
insert into ps_external_system values ('2030571', 'COLLEGENET', '52629983', date '2014-01-01');
insert into ps_external_system values ('3679281', 'COLLEGENET', '52478190', date '2014-01-01');
insert into ps_external_system values ('3679281', 'COLLEGENET', '52478191', date '2014-02-01');
insert into provisioning_master (netid, emplid, state, mailrouting) values ('abc123', '9000123', 'A', 'abc123@example.com');
insert into idm_proxy_address values ('abc123', 'N');
-- zq901 has one job and the matching org membership (ProvisioningMasterTest)
insert into provisioning_master (netid, emplid, employee, staff, state, exchange_state) values ('zq901', '9000901', 'Y', 'Y', 'A', 'MB');
insert into provisioning_position (netid, emplid, position_id, primary_flag, effdt, start_date, job_code,
  position_title, job_family_group, employee_type, org_id) values ('zq901', '9000901', '00150901', 'Y',
  date '2016-03-01', date '2016-03-01', '11492', 'Research Aide', 'Staff', 'Regular', 'PM-00138829');
insert into org_members (refid, emplid, position, name, type) values ('PM-00138829', '9000901', '00150901', 'Zed Quinn', 'staff');
insert into prov_entitlements (netid, entitlement) values ('zq901', 'exchange');
insert into prov_entitlements (netid, entitlement) values ('zq901', 'mailforwarding');

-- Role changes (RoleChangeLoaderTest: usr104 got a position in May 2016)
insert into provisioning_position_changes (netid, emplid, action_date, action, position, supervisory_org_refid)
  values ('usr104', '9000104', timestamp '2016-05-16 09:00:00', 'A', '00160104', 'PM-00138829');
-- IT service groups and OUs (ItServiceGroupLookupTest)
insert into servicegroup_members (netid, ou_code, ou_name, service_group, first_name, last_name, dir_type,
  primary_email, manager_netid, last_update) values ('abc12', 'CIT', 'Information Technologies', 'CIT-SG',
  'Alex', 'Brown', 'staff', 'abc12@exchtest.example', 'def34', sysdate - 20);
insert into ou_master values ('CIT', 'Information Technologies', sysdate - 20);
-- cd456 has one non-temporary job (SponsoredDelegationLookupTest)
insert into provisioning_master (netid, emplid, state) values ('cd456', '9000456', 'A');
insert into provisioning_position (netid, emplid, position_id, primary_flag, effdt, start_date, job_code,
  position_title, job_family_group, employee_type, org_id) values ('cd456', '9000456', '00150456', 'Y',
  date '2016-03-01', date '2016-03-01', '11492', 'Lab Manager', 'Staff', 'Regular', 'PM-00138829');
-- Workday orgs with their reference groups and OUs (OrgDBTest)
insert into org_master (refid, manager_emplid, name, subtype, state, unit_code, level_from_top, refgroup_id)
  values ('PM-00138829', '9000901', 'CIO - CIT INFRASTRUCTURE', 'Unit', 'A', 'CIO', 8, 'idmgmt');
insert into org_master (refid, name, subtype, state, level_from_top, refgroup_id)
  values ('PM-00133796', 'Physics', 'Unit', 'A', 8, 'PHYS');
insert into org_members (refid, emplid, position, name, type) values ('PM-00138829', '1026737', '00140935', 'Alex Brown', 'staff');
insert into org_members (refid, emplid, position, name, type) values ('PM-00138829', '4508123', '00140811', 'Lee Park', 'staff');

-- NetID registry (AliasTest)
insert into alias (netid, emplid, state, first_name, last_name, last_mit_login) values ('abc11', '9000011', 'A', 'Ann', 'Cole', timestamp '2016-02-01 08:00:00');
insert into alias (netid, emplid, state, first_name, last_name) values ('ghi33', '9000033', 'A', 'Gil', 'Hart');
insert into alias (netid, emplid, state, first_name, last_name) values ('def22', '9000022', 'A', 'Dee', 'Fox');
insert into alias (netid, emplid, state, first_name, last_name) values ('tst12', '1307160', 'A', 'Tess', 'Tsai');
insert into alias (netid, emplid, state, first_name, last_name) values ('usr11', '1026737', 'A', 'Uma', 'Rao');
-- xy100 holds an unexpired activation code, encrypted with encryption.password (ActivationCodeTest)
insert into activation_code values ('xy100', 'WdhoEnUo7oc=s5gHTOXsyz4ns9IFoO4Amw==', sysdate - 1, sysdate + 29);
