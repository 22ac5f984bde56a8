-- Alumni-relations data mart (schema PSPROD): the tables CrDataMartDB reads.
create table cr_audience_dim (audience_sid number(10) primary key, av_audience varchar2(10));
create table cr_constituent_dim (
  constituent_sid number(10) primary key, common_id varchar2(11),
  preferred_first_name varchar2(60), preferred_middle_name varchar2(60),
  preferred_last_name varchar2(60), preferred_suffix varchar2(15),
  best_address1 varchar2(100), best_address2 varchar2(100), best_address3 varchar2(100),
  best_address4 varchar2(100), best_city varchar2(60), best_state varchar2(10),
  best_postal varchar2(20), best_country_ldesc varchar2(60), mailable_living varchar2(1),
  netid varchar2(80), primary_constituent_type varchar2(60)
);
create table cr_initiative_fact (audience_sid number(10), constituent_sid number(10));
